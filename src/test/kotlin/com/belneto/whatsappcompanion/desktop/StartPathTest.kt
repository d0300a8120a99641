package com.belneto.whatsappcompanion.desktop

import kotlin.test.Test
import kotlin.test.assertEquals

/** The program's start path: the sign-in screen's emailed code opens the main screen's chat list. */
class StartPathTest {
    @Test
    fun `signing in with an emailed code lists the user's chats`(): Unit = DesktopSession().use { session ->
        session.signInWithEmailCode()
        awaitUntil { session.state.chats.isNotEmpty() }
        assertEquals(session.backend.baseUrl, session.state.authConfig?.baseUrl)
        assertEquals(setOf("Uma", "Vic"), session.state.chats.filter { it.sessionId == "wa-sam" }.map { it.displayTitle() }.toSet())
    }
}
