/*
 * Uses a StubBackend seeded with one user who owns one WhatsApp session. It checks that session
 * reads succeed with the signed-in key, that a wrong key fails with an IllegalStateException
 * carrying the HTTP status, and that a revoked key raises AuthRevokedException for both session
 * reads and send polls.
 */
package com.belneto.whatsappcompanion

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.json.JSONArray
import org.json.JSONObject

/** The transport's rules that every job rests on, against the stand-in. */
class SharedHttpTest {
    private val seed = JSONObject().put(
        "users",
        JSONArray().put(
            JSONObject().put("email", "sam@example.com").put("flore_id", "11223344").put("password", "pw")
                .put("sessions", JSONArray().put(JSONObject().put("session_id", "wa-sam").put("channel_type", "whatsapp"))),
        ),
    )

    @Test
    fun `reads with the bearer key and maps failures to their exceptions`(): Unit = StubBackend(seed).use { backend ->
        val config = backend.signIn("11223344", "pw")
        assertEquals(listOf("wa-sam"), fetchAccountSessions(config).map { it.sessionId })

        val wrongKey = assertFailsWith<IllegalStateException> { fetchAccountSessions(config.copy(apiKey = "nope")) }
        // Only the status prefix is asserted, because the body after it can vary; the full message
        // is passed as the failure text.
        assertTrue(wrongKey.message!!.startsWith("HTTP 401: "), wrongKey.message)

        // The revoke goes through a control path that needs no key, and after it the same config
        // that worked above must be refused.
        backend.post("/stub/users/sam@example.com/revoke")
        assertFailsWith<AuthRevokedException> { fetchAccountSessions(config) }
        // A send's status poll ends at the revoked key instead of reporting a pending send.
        assertFailsWith<AuthRevokedException> { pollSendResult(config, "c1", "s1") }
        // Without this explicit Unit, the lambda would end on assertFailsWith's exception, and use
        // would return that value instead of the declared Unit.
        Unit
    }
}
