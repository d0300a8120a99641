/*
 * Tests the chat info panel and the contacts pane against the backend stub. Most tests select a
 * chat by title with open, call a setter on state, and wait for that setter's updating flag to
 * clear. They then compare the local chat with the copy the stub stored, which stored reads. Other
 * tests check rules that run before any request: blocking and remarks are limited to direct chats,
 * and blank reports are refused. Failed saves roll back, and contacts are merged from several
 * sources with an error shown only when every source fails.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.stub.Chat
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/** The chat info panel and the contacts pane. */
class ChatInfoJobsTest {
    /** Sam's account with two address-book contacts (one has the Uma chat), a Flore peer and a group. */
    private fun seed() = seedWithChats().also { seed ->
        val sam = seed.getJSONArray("users").getJSONObject(0)
        // Both contacts go to the first session. The first shares its phone with the Uma chat set
        // below, and the second matches no chat.
        sam.getJSONArray("sessions").getJSONObject(0).put(
            "contacts",
            JSONArray()
                .put(JSONObject().put("display_name", "Uma Book").put("phone_e164", "+15550002222"))
                .put(JSONObject().put("display_name", "Walt").put("phone_e164", "+15550003333")),
        )
        sam.getJSONArray("chats").getJSONObject(0).put("phone_e164", "+15550002222")
        // This adds a peer chat with another user and a group chat on wa-sam. The peer user added
        // next gives the peer chat its "Pia" title.
        sam.getJSONArray("chats")
            .put(JSONObject().put("channel_type", "flore").put("peer_email", "pia@example.com"))
            .put(JSONObject().put("session_id", "wa-sam").put("title", "Team").put("chat_type", "group"))
        seed.getJSONArray("users").put(JSONObject().put("email", "pia@example.com").put("display_name", "Pia"))
    }

    /**
     * first throws when no chat has this title, and the found chat also becomes the selected chat.
     */
    private fun DesktopSession.open(title: String): ChatSummary =
        state.chats.first { it.displayTitle() == title }.also { state.selectedChat = it }

    /**
     * getValue throws when the stub holds no chat with this id.
     */
    private fun DesktopSession.stored(chat: ChatSummary): Chat =
        backend.stub.state.userByEmail("sam@example.com")!!.chats.getValue(chat.chatId)

    @Test
    fun `the chat's reading and outgoing languages and auto-translation are saved`(): Unit = DesktopSession(seed()).use { session ->
        session.signInWithEmailCode()
        val uma = session.open("Uma")
        // With the third argument null and the fourth false, the stored text flag becomes false
        // while the audio flag is expected to be true.
        session.state.setChatLanguages("en", "fr", null, false)
        awaitUntil { !session.state.updatingChatPreferences }
        assertEquals("Language updated", session.state.status)
        val stored = session.stored(uma)
        assertEquals(listOf<Any?>("en", "fr", false, true), listOf(stored.readingLanguage, stored.outgoingLanguage, stored.autoTranslateText, stored.autoTranslateAudio))
        assertEquals("fr", session.state.selectedChat?.outgoingLanguage)
    }

    @Test
    fun `the AI reply tone is saved and loaded back`(): Unit = DesktopSession(seed()).use { session ->
        session.signInWithEmailCode()
        val uma = session.open("Uma")
        session.state.setChatTone("formal")
        awaitUntil { !session.state.updatingTone }
        assertEquals("Tone updated", session.state.status)
        assertEquals("formal", session.stored(uma).tone)
        // Loading the tone clears chatTone at once and fills it asynchronously, and chatToneChatId
        // records which chat the tone belongs to.
        session.state.loadChatTone()
        assertNull(session.state.chatTone)
        awaitUntil { session.state.chatTone == "formal" }
        assertEquals(uma.chatId, session.state.chatToneChatId)
    }

    @Test
    fun `mute, pin, block, read and typing sharing and disappearing messages reach the server`(): Unit = DesktopSession(seed()).use { session ->
        val state = session.state
        session.signInWithEmailCode()
        val uma = session.open("Uma")
        // Each setter is awaited before the next one, so only one update is in flight at a time.
        state.setChatMuted(true)
        awaitUntil { !state.updatingMuted }
        state.setChatPinned(true)
        awaitUntil { !state.updatingPinned }
        state.setChatShareReadTyping(false)
        awaitUntil { !state.updatingShareReadTyping }
        state.setChatDisappearingMessages(true)
        awaitUntil { !state.updatingDisappearingMessages }
        state.setChatBlocked(true)
        awaitUntil { !state.updatingBlocked }
        val stored = session.stored(uma)
        assertEquals(listOf(true, true, false, true, true), listOf(stored.muted, stored.pinned, stored.shareReadTyping, stored.disappearing, stored.blocked))
        val shown = state.chats.first { it.chatId == uma.chatId }
        // The same five flags have different names on the local chat. selectedChat equals the list
        // entry, so both copies were updated.
        assertEquals(listOf(true, true, false, true, true), listOf(shown.notificationsMuted, shown.isPinned, shown.shareReadTypingStatus, shown.disappearingMessagesEnabled, shown.isBlocked))
        assertEquals(shown, state.selectedChat)
    }

    @Test
    fun `clearing empties the conversation, deleting with block hides, blocks and mutes the chat`(): Unit = DesktopSession(seed()).use { session ->
        val state = session.state
        session.signInWithEmailCode()
        val uma = session.open("Uma")
        runBlocking { state.loadMessages() }
        assertTrue(state.messages.isNotEmpty())
        // Clearing empties the messages both locally and on the server.
        state.clearChatMessages()
        awaitUntil { !state.clearingChat }
        assertEquals("Chat cleared", state.status)
        assertTrue(state.messages.isEmpty())
        assertTrue(session.stored(uma).messages.isEmpty())

        // A delete with block hides, blocks and mutes the chat on the server, removes it from the
        // list and clears the selection.
        state.deleteChat(alsoBlock = true)
        awaitUntil { !state.deletingChat }
        assertEquals("Deleted", state.status)
        assertNull(state.selectedChat)
        assertTrue(state.chats.none { it.chatId == uma.chatId })
        val stored = session.stored(uma)
        assertEquals(listOf(true, true, true), listOf(stored.hidden, stored.blocked, stored.muted))
    }

    @Test
    fun `the memory gate follows the account and the AI remembers the contact`(): Unit = DesktopSession(seed()).use { session ->
        val state = session.state
        session.signInWithEmailCode()
        val uma = session.open("Uma")
        runBlocking { state.loadAssistantMemoryGate() }
        assertFalse(state.assistantMemoryEnabled)
        // The gate is read from the user record, so changing it on the stub and loading again
        // flips the local flag.
        session.backend.stub.state.userByEmail("sam@example.com")!!.assistantMemoryEnabled = true
        runBlocking { state.loadAssistantMemoryGate() }
        assertTrue(state.assistantMemoryEnabled)

        state.setChatRemember(true)
        awaitUntil { !state.updatingRemember }
        assertEquals("Flore AI memory updated", state.status)
        assertTrue(session.stored(uma).rememberEnabled)
        assertEquals(true, state.selectedChat?.rememberEnabled)
    }

    @Test
    fun `the contact's gender is saved`(): Unit = DesktopSession(seed()).use { session ->
        session.signInWithEmailCode()
        val uma = session.open("Uma")
        session.state.setContactGender("female")
        awaitUntil { !session.state.updatingGender }
        assertEquals("Gender updated", session.state.status)
        assertEquals("female", session.stored(uma).contactGender)
        assertEquals("female", session.state.selectedChat?.contactGender)
    }

    @Test
    fun `a contact remark renames the chat, for an account chat and a Flore chat`(): Unit = DesktopSession(seed()).use { session ->
        val state = session.state
        session.signInWithEmailCode()
        val uma = session.open("Uma")
        // The remark is expected to be trimmed and to become the chat's display title.
        state.setContactRemark("  Auntie Uma ")
        awaitUntil { !state.updatingContactRemark }
        assertEquals("Contact remark updated", state.status)
        assertEquals("Auntie Uma", session.stored(uma).remark)
        assertEquals("Auntie Uma", state.selectedChat?.displayTitle())

        // For the peer chat the remark is stored in the user's remark map instead of on the chat
        // record.
        session.open("Pia")
        state.setContactRemark("Pia from work")
        awaitUntil { !state.updatingContactRemark }
        assertEquals("Contact remark updated", state.status)
        assertEquals("Pia from work", state.selectedChat?.displayTitle())
        assertEquals("Pia from work", session.backend.stub.state.userByEmail("sam@example.com")!!.floreRemarks.values.single())
    }

    @Test
    fun `a note joins the AI contact profile, which loads and clears`(): Unit = DesktopSession(seed()).use { session ->
        val state = session.state
        session.signInWithEmailCode()
        session.open("Uma")
        // The note is trimmed and added to the contact profile, and the loading flag has cleared
        // by the time the profile is present.
        state.submitContactNote("  Likes tea ")
        awaitUntil { state.contactProfile != null }
        assertEquals("Note added", state.status)
        assertTrue("Note: Likes tea" in state.contactProfile!!.followUps)
        assertTrue(state.contactProfile!!.profileSummary!!.contains("Likes tea"))
        assertFalse(state.loadingContactProfile)
        state.clearContactProfile()
        assertNull(state.contactProfile)
    }

    @Test
    fun `reporting a contact with block sends the report and blocks the chat`(): Unit = DesktopSession(seed()).use { session ->
        val state = session.state
        session.signInWithEmailCode()
        val uma = session.open("Uma")
        state.reportContact("spam", alsoBlock = true)
        awaitUntil { !state.reportingContact }
        assertEquals("Reported", state.status)
        val stored = session.stored(uma)
        assertEquals("spam", stored.reports.single().getString("reason"))
        assertTrue(stored.blocked)
        assertEquals(true, state.selectedChat?.isBlocked)
    }

    @Test
    fun `the contacts hold the user's own contacts and each account's contacts`(): Unit = DesktopSession(seed()).use { session ->
        val state = session.state
        session.signInWithEmailCode()
        // Only wa-sam appears in the chats, so it is the only account whose contacts are
        // requested.
        val channels = contactSessionChannelsOf(state.chats)
        assertEquals(mapOf("wa-sam" to "whatsapp"), channels)
        runBlocking { state.loadContacts(channels) }
        val contacts = (state.contactsState as DesktopContactsState.Success).contacts
        // The names come back sorted and merge the user's own contacts with the account's
        // contacts.
        assertEquals(listOf("Assistant", "Pia", "Uma Book", "Vic", "Walt"), contacts.map { it.displayName })
        assertEquals(listOf("flore", "flore"), contacts.filter { it.sessionId != "wa-sam" }.map { it.channelType })
        // This contact has no matching chat, so it cannot open one.
        assertFalse(contacts.single { it.displayName == "Walt" }.canOpenChat)
    }

    @Test
    fun `a contact opens its chat, fetching the list when the chat is not in it`(): Unit = DesktopSession(seed()).use { session ->
        val state = session.state
        session.signInWithEmailCode()
        runBlocking { state.loadContacts(contactSessionChannelsOf(state.chats)) }
        val book = (state.contactsState as DesktopContactsState.Success).contacts.single { it.displayName == "Uma Book" }
        val uma = state.chats.first { it.displayTitle() == "Uma" }
        assertEquals(uma.chatId, book.chatId)
        // The chat is removed locally, so opening it from the contact has to fetch it before
        // selecting it and adding it back to the list.
        state.removeChats { it.chatId == uma.chatId }
        assertTrue(runBlocking { state.openContactChat(book.chatId, book.displayName) })
        assertEquals(uma.chatId, state.selectedChat?.chatId)
        assertTrue(state.chats.any { it.chatId == uma.chatId })
        assertEquals("Opened Uma Book", state.status)
    }

    @Test
    fun `blocking, deleting with block and remarks are for direct chats only, and a contact without a chat does not open`(): Unit = DesktopSession(seed()).use { session ->
        val state = session.state
        session.signInWithEmailCode()
        // The group chat is not a direct chat, so each of the next four requests is refused
        // synchronously with a status message.
        val team = session.open("Team")
        state.setChatBlocked(true)
        assertEquals("Only direct-message contacts can be blocked", state.status)
        state.status = ""
        state.deleteChat(alsoBlock = true)
        assertEquals("Only direct-message contacts can be blocked", state.status)
        state.status = ""
        state.reportContact("spam", alsoBlock = true)
        assertEquals("Only direct-message contacts can be blocked", state.status)
        state.setContactRemark("Crew")
        assertEquals("Contact remarks are only available for direct messages", state.status)
        // No request starts, so no busy flag is set and the stub's chat is untouched.
        assertFalse(state.updatingBlocked || state.deletingChat || state.reportingContact || state.updatingContactRemark)
        val stored = session.stored(team)
        assertTrue(!stored.blocked && !stored.hidden && stored.reports.isEmpty() && stored.remark == null)

        // A contact with no chat id returns false and explains why in the status line.
        assertFalse(runBlocking { state.openContactChat(null, "Walt") })
        assertEquals("Contact conversation is not available yet.", state.status)
    }

    @Test
    fun `a blank report is not sent, and a channel without blocking reports without blocking`(): Unit = DesktopSession(seed()).use { session ->
        val state = session.state
        session.signInWithEmailCode()
        val uma = session.open("Uma")
        // A blank reason is refused before any request, so the busy flag is never set and no
        // report is stored.
        state.reportContact("  ", alsoBlock = true)
        assertFalse(state.reportingContact)
        assertTrue(session.stored(uma).reports.isEmpty())

        // The stub creates a WeChat chat, which the test then fetches and selects.
        val weChat = session.backend.post("/stub/chats", JSONObject().put("email", "sam@example.com").put("title", "Wen").put("channel_type", "wechat"))
        val chatId = weChat.getJSONObject("chat").getString("chat_id")
        state.selectedChat = com.belneto.whatsappcompanion.fetchChat(state.authConfig!!, chatId)
        state.reportContact("spam", alsoBlock = true)
        awaitUntil { !state.reportingContact }
        assertEquals("Reported", state.status)
        val stored = session.backend.stub.state.userByEmail("sam@example.com")!!.chats.getValue(chatId)
        assertEquals(1, stored.reports.size)
        // The report is sent, but on this channel the block is left out.
        assertFalse(stored.blocked)
    }

    @Test
    fun `a failed save rolls the chat back and says why`(): Unit = DesktopSession(seed()).use { session ->
        val state = session.state
        session.signInWithEmailCode()
        val uma = session.open("Uma")
        // The copy has an id the server does not know, so every update below fails with 404.
        val gone = uma.copy(chatId = "gone")
        state.mutateChats { it + gone }
        state.selectedChat = gone
        state.setChatMuted(true)
        awaitUntil { !state.updatingMuted }
        // The muted flag put in place for the update is rolled back after the failure.
        assertFalse(state.selectedChat!!.notificationsMuted)
        assertTrue(state.status.startsWith("Notification update failed: HTTP 404"), state.status)

        state.setContactRemark("Nobody")
        awaitUntil { !state.updatingContactRemark }
        // The remark is not kept, so the display name stays as it was.
        assertEquals(uma.displayName, state.selectedChat?.displayName)
        assertTrue(state.status.startsWith("Contact remark update failed: HTTP 404"), state.status)

        state.setChatTone("casual")
        awaitUntil { !state.updatingTone }
        assertNull(state.chatTone)
        assertTrue(state.status.startsWith("Tone update failed: HTTP 404"), state.status)

        state.loadContactProfile()
        awaitUntil { !state.loadingContactProfile }
        // A failed profile load is reported in the panel's own error field, not in the status
        // line.
        assertTrue(state.contactProfileError!!.startsWith("HTTP 404"), state.contactProfileError)
    }

    @Test
    fun `contacts show what loaded, and an error only when every source failed`(): Unit = DesktopSession(seed()).use { session ->
        val state = session.state
        session.signInWithEmailCode()
        // The unknown account's source fails while the user's own contacts still load, so the list
        // shows those alone.
        runBlocking { state.loadContacts(mapOf("no-such-account" to "whatsapp")) }
        assertEquals(listOf("Assistant", "Pia"), (state.contactsState as DesktopContactsState.Success).contacts.map { it.displayName })
        // After the revoke every source fails, so the pane shows the error state.
        session.backend.post("/stub/users/sam@example.com/revoke")
        runBlocking { state.loadContacts(mapOf("wa-sam" to "whatsapp")) }
        assertEquals(DesktopContactsState.Error("Could not load contacts"), state.contactsState)
    }
}
