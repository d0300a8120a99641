/*
 * Exercises the open conversation and the composer against a seeded backend. Three chats with
 * different history sizes (two messages, none and 130) cover the short, empty and multi-page cases
 * from a single seed. The open helper sets the selection and loads the history synchronously.
 * polling runs pollConversationLoop only for the length of its block, so assertions inside it see
 * live updates and nothing polls afterwards. Sends first show a local echo and are confirmed
 * asynchronously, so tests wait on the status and on the local- ids disappearing. The video test
 * shells out to ffmpeg and requires it to exit with 0.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.nio.file.Files
import java.util.Base64
import javax.imageio.ImageIO
import java.awt.image.BufferedImage
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * The conversation and the composer: opening a chat, older pages, the live
 * poll, the self chat, system and contact-card rows, sending text and media, failed sends, voice
 * notes and reply candidates.
 */
class ConversationJobsTest {
    /**
     * Direction defaults to incoming, and the test expecting an unread count of 2 relies on
     * incoming messages being counted as unread.
     */
    private fun message(text: String, direction: String = "incoming") = JSONObject().put("text", text).put("direction", direction)

    /** A user with a connected WhatsApp account: Uma (one message each way), Vic (empty), Pat (130 messages). */
    private fun seed() = JSONObject().put(
        "users",
        JSONArray().put(
            JSONObject().put("email", "sam@example.com").put("flore_id", "11223344").put("password", "sam-pass")
                .put("sessions", JSONArray().put(JSONObject().put("session_id", "wa-sam").put("channel_type", "whatsapp").put("phone", "15550001111")))
                .put("chats", JSONArray()
                    .put(JSONObject().put("session_id", "wa-sam").put("title", "Uma").put("chat_id", "c-uma")
                        .put("messages", JSONArray().put(message("Lunch today?")).put(message("Sure", "outgoing"))))
                    .put(JSONObject().put("session_id", "wa-sam").put("title", "Vic").put("chat_id", "c-vic"))
                    .put(JSONObject().put("session_id", "wa-sam").put("title", "Pat").put("chat_id", "c-pat")
                        .put("messages", JSONArray((1..130).map { message("Old message $it") })))),
        ),
    )

    /**
     * getValue throws if the id is unknown, which fails the test at the lookup itself.
     */
    private fun DesktopSession.stubChat(id: String) = backend.stub.state.userByEmail("sam@example.com")!!.chats.getValue(id)

    /** Opens a chat the way a row click does: the shell selects it and loads its messages. */
    private fun DesktopSession.open(chatId: String) {
        state.selectedChat = state.chats.first { it.chatId == chatId }
        // Blocks until the history is loaded, so assertions right after the call already see the
        // messages.
        runBlocking { state.loadMessages() }
    }

    /** Runs the shell's live poll of the open chat while [block] runs. */
    private fun DesktopSession.polling(windowActive: Boolean = true, block: () -> Unit) {
        // cancel in finally stops the loop as soon as the block ends, whether it passed or threw.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        scope.launch { pollConversationLoop(state, windowActive) }
        try { block() } finally { scope.cancel() }
    }

    private fun DesktopSession.texts() = state.messages.map { it.originalText }

    /**
     * Every test in this file starts signed in.
     */
    private fun session() = DesktopSession(seed()).also { it.signInWithEmailCode() }

    @Test
    fun `opening a chat loads its history, marks it read and keeps a draft per chat`(): Unit = session().use { s ->
        s.open("c-uma")
        assertEquals(listOf("Lunch today?", "Sure"), s.texts())
        // The draft is kept per chat: switching to the empty chat shows an empty draft, and
        // returning restores the half-typed text.
        s.state.messageDraft = "half typed"
        s.open("c-vic")
        assertEquals("", s.state.messageDraft)
        s.open("c-uma")
        assertEquals("half typed", s.state.messageDraft)
        // The unread counts on the backend and in the list are both awaited while the live poll
        // runs.
        s.polling {
            awaitUntil { s.stubChat("c-uma").unreadCount == 0 && s.state.chats.first { it.chatId == "c-uma" }.unreadCount == 0 }
        }
    }

    @Test
    fun `scrolled to the top, the page before the oldest message is added above it`(): Unit = session().use { s ->
        s.open("c-pat")
        // 130 messages against a first page of 100 leaves 30 for the older page, whose next cursor
        // is null because nothing older remains.
        assertEquals(100, s.state.messages.size)
        val page = assertNotNull(runBlocking { s.state.prependOlderPage() })
        assertEquals(30, page.items.size)
        assertNull(page.nextCursor)
        // The older page goes above the loaded one, so the full history reads oldest first, from 1
        // to 130.
        assertEquals((1..130).map { "Old message $it" }, s.texts())
    }

    @Test
    fun `the live poll shows a delivered message and the peer's read receipt`(): Unit = session().use { s ->
        s.open("c-uma")
        // The last message is the outgoing one, which has not been read yet.
        assertNull(s.state.messages.last().readAt)
        s.polling {
            s.backend.post("/stub/chats/c-uma/incoming", JSONObject().put("text", "Are you there?"))
            awaitUntil { s.texts().lastOrNull() == "Are you there?" }
            s.backend.post("/stub/chats/c-uma/read")
            // The outgoing message is found by text, because the new incoming message now comes
            // after it.
            awaitUntil { s.state.messages.first { it.originalText == "Sure" }.readAt != null }
        }
    }

    @Test
    fun `an inactive window is not polled`(): Unit = session().use { s ->
        s.open("c-uma")
        s.polling(windowActive = false) {
            s.backend.post("/stub/chats/c-uma/incoming", JSONObject().put("text", "Are you there?"))
            // Sleeps 3.6 s with the window marked inactive. Afterwards the list is unchanged and
            // the backend still counts 2 unread: 1 seeded incoming plus 1 posted.
            Thread.sleep(3_600)
        }
        assertEquals(listOf("Lunch today?", "Sure"), s.texts())
        assertEquals(2, s.stubChat("c-uma").unreadCount)
    }

    @Test
    fun `the Me button opens the user's own chat as My Messages`(): Unit = session().use { s ->
        val sessionId = mutableStateOf<String?>("wa-sam")
        // The shell's state is passed in as mutable holders, so the action's navigation changes
        // can be read back afterwards.
        val showingAiChannel = mutableStateOf(true)
        val nav = mutableStateOf(NavSection.Contacts)
        runBlocking { OpenSelfChatAction(s.state, "flore", sessionId, showingAiChannel, nav)() }
        val chat = assertNotNull(s.state.selectedChat)
        assertTrue(chat.isSelfChat)
        assertEquals("My Messages", selfChatTitle(chat))
        // Opening clears the account filter, leaves the AI channel and switches the navigation to
        // Chats.
        assertEquals(Triple(null, false, NavSection.Chats), Triple(sessionId.value, showingAiChannel.value, nav.value))
        runBlocking { s.state.loadMessages() }
        s.state.messageDraft = "note to self"
        s.state.sendText()
        awaitUntil { s.state.status == "Sent" }
        // single() also checks that the self chat held no messages before this send.
        assertEquals("note to self", s.stubChat(chat.chatId).messages.single().text)
    }

    @Test
    fun `a self chat opens per account, and not without one`(): Unit = session().use { s ->
        runBlocking { OpenSelfChatAction(s.state, "whatsapp", mutableStateOf("wa-sam"), mutableStateOf(false), mutableStateOf(NavSection.Chats))() }
        assertEquals("wa-sam" to true, s.state.selectedChat?.let { it.sessionId to it.isSelfChat })
        // Without a session id nothing opens: the call returns false and the status gives the
        // reason.
        assertFalse(runBlocking { s.state.openSelfChat("whatsapp", null) })
        assertEquals("Could not open: No session for self chat", s.state.status)
    }

    @Test
    fun `call records, group events and contact cards show as their rows`(): Unit = session().use { s ->
        val call = JSONObject().put("system_event", "call_record").put("direction", "incoming").put("outcome", "completed").put("duration_secs", "65")
        val missed = JSONObject().put("system_event", "call_record").put("direction", "outgoing").put("outcome", "missed").put("is_video", "1")
        val renamed = JSONObject().put("system_event", "group_renamed").put("actor_name", "Uma").put("new_value", "Lunch club")
        val card = JSONObject().put("displayName", "Kim Lee").put("vcard", "BEGIN:VCARD\nFN:Kim Lee\nTEL;TYPE=CELL:+65 9123 4567\nEND:VCARD")
        // Posted before opening, so the four rows arrive with the initial load as the last four
        // messages, in posting order.
        for ((type, payload) in listOf("system" to call, "system" to missed, "system" to renamed, "contact" to card)) {
            s.backend.post("/stub/chats/c-uma/incoming", JSONObject().put("message_type", type).put("text", "event").put("payload", payload))
        }
        s.open("c-uma")
        val rows = s.state.messages.takeLast(4)
        assertEquals(
            listOf("Voice call \u00b7 Talk duration 1:05", "Video call \u00b7 No answer", "Uma renamed the group to \"Lunch club\""),
            rows.take(3).map { desktopSystemMessageText(it, "en", null) },
        )
        // The name and number are taken from the vCard's FN and TEL lines.
        assertTrue(shouldRenderContactCard(rows[3]))
        assertEquals(ResolvedContactCard("Kim Lee", "+65 9123 4567"), resolveContactCard(rows[3]))
    }

    @Test
    fun `a text shows at once and is confirmed by the send poll, in order per chat`(): Unit = session().use { s ->
        s.open("c-uma")
        // Each send shows at once as a local- echo and clears the draft before the backend
        // answers.
        for (text in listOf("First", "Second")) {
            s.state.messageDraft = text
            s.state.sendText()
            val echo = s.state.messages.last()
            assertEquals(text, echo.originalText)
            assertTrue(echo.messageId.startsWith("local-"))
            assertEquals("", s.state.messageDraft)
        }
        // Confirmation replaces both echoes, so no local- id remains once the send poll has seen
        // them.
        awaitUntil { s.state.status == "Sent" && s.state.messages.none { it.messageId.startsWith("local-") } }
        // Order is kept after confirmation: First comes before Second.
        assertEquals(listOf("Lunch today?", "Sure", "First", "Second"), s.texts())
        assertEquals(listOf("sent", "sent"), s.stubChat("c-uma").messages.takeLast(2).map { it.sendStatus })
    }

    @Test
    fun `a text is not sent while the account is not ready`(): Unit = session().use { s ->
        s.open("c-uma")
        // A pending account makes the send fail without reaching the chat, so the bubble is marked
        // failed and no send is recorded.
        s.backend.stub.state.sessions.getValue("wa-sam").status = "pending"
        s.state.messageDraft = "Hello"
        s.state.sendText()
        awaitUntil { s.state.messages.last().sendStatus == "failed" }
        assertEquals("WhatsApp session '+15550001111' is pending. Reconnect WhatsApp before sending.", s.state.status)
        assertTrue(s.stubChat("c-uma").sends.isEmpty())
    }

    @Test
    fun `a failed send is retried in its bubble or deleted`(): Unit = session().use { s ->
        s.open("c-uma")
        val chat = s.stubChat("c-uma")
        // A blocked chat makes the backend reject the send with HTTP 403.
        chat.blocked = true
        s.state.messageDraft = "Retry me"
        s.state.sendText()
        awaitUntil { s.state.messages.last().sendStatus == "failed" }
        assertTrue(s.state.status.startsWith("Send failed: HTTP 403"), s.state.status)
        chat.blocked = false
        // Retries the same failed bubble; the count of 1 below checks it was replaced rather than
        // duplicated.
        s.state.retryFailedSend(s.state.messages.last())
        awaitUntil { s.state.status == "Sent" && s.state.messages.none { it.messageId.startsWith("local-") } }
        assertEquals(1, s.texts().count { it == "Retry me" })
        chat.blocked = true
        s.state.messageDraft = "Drop me"
        s.state.sendText()
        awaitUntil { s.state.messages.last().sendStatus == "failed" }
        // Deleting a failed send only removes its bubble.
        s.state.deleteFailedSend(s.state.messages.last())
        assertFalse("Drop me" in s.texts())
    }

    @Test
    fun `an attached image and a video (through ffmpeg) are sent to the chat`(): Unit = session().use { s ->
        s.open("c-uma")
        val dir = Files.createTempDirectory("attach").toFile()
        val image = File(dir, "photo.png").also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        val video = File(dir, "clip.avi")
        // Generates a one-second AVI test pattern; exit code 0 is required before the file is
        // attached.
        val ffmpeg = ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10", "-t", "1", video.path)
            .inheritIO().start()
        assertEquals(0, ffmpeg.waitFor())
        s.state.attach { readPickedFile(image) }
        awaitUntil { s.state.status == "Sent" && !s.state.sendingMessage }
        s.state.attach { readPickedFile(video) }
        // The video is given up to 60 s to be processed and sent.
        awaitUntil(60_000) { s.state.status == "Sent" && !s.state.sendingMessage }
        val media = s.stubChat("c-uma").messages.takeLast(2).map { it.media!! }
        // The AVI arrives as clip.mp4, so the video is converted before upload, while the image
        // keeps its own name.
        assertEquals(listOf("image" to "photo.png", "video" to "clip.mp4"), media.map { it.type to it.fileName })
        // The uploaded bytes are stored under the message's media id and must be non-empty.
        assertTrue(s.backend.stub.state.media.getValue(media[1].mediaId).bytes.size > 0)
    }

    @Test
    fun `an empty or over-5-MB file is refused with its text`(): Unit = session().use { s ->
        s.open("c-uma")
        val dir = Files.createTempDirectory("attach").toFile()
        val empty = File(dir, "empty.txt").also { it.writeBytes(ByteArray(0)) }
        // 6 MiB of zeros, which is over the 5 MB cap and reported as 6 MB.
        val large = File(dir, "large.pdf").also { it.writeBytes(ByteArray(6 * 1024 * 1024)) }
        s.state.attach { readPickedFile(empty) }
        // The refusal is synchronous, so the status is read at once without a wait.
        assertEquals("Send failed: File is empty.", s.state.status)
        s.state.attach { readPickedFile(large) }
        assertEquals("Send failed: File too large (6 MB). Max 5 MB.", s.state.status)
        assertTrue(s.stubChat("c-uma").sends.isEmpty())
    }

    @Test
    fun `holding the mic records a voice note and releasing sends it`(): Unit = session().use { s ->
        s.open("c-uma")
        // Returns true once recording has begun, and the status then shows the recording text.
        assertTrue(s.state.startVoiceRecording())
        assertEquals("Recording voice...", s.state.status)
        // Held for a moment, as a user holds the mic, so the line has delivered some audio.
        Thread.sleep(500)
        // Stopping sends the note; up to 60 s is allowed for it to arrive as an .m4a audio file.
        s.state.stopVoiceRecordingAndSend()
        awaitUntil(60_000) { s.state.status == "Sent" }
        val voice = s.stubChat("c-uma").messages.last().media!!
        assertEquals("audio", voice.type)
        assertTrue(voice.fileName!!.endsWith(".m4a"))
    }

    @Test
    fun `a voice note slid away is cancelled and nothing is sent`(): Unit = session().use { s ->
        s.open("c-uma")
        assertTrue(s.state.startVoiceRecording())
        // A second start while already recording returns false.
        assertFalse(s.state.startVoiceRecording())
        s.state.cancelVoiceRecording()
        assertEquals("Voice recording cancelled.", s.state.status)
        // Cancelling stops the recorder itself as well as clearing the state flag.
        assertFalse(DesktopAudioRecorder.isRecording() || s.state.recordingVoice)
        assertTrue(s.stubChat("c-uma").sends.isEmpty())
    }

    @Test
    fun `the translate button turns the draft into reply candidates and a pick fills the draft`(): Unit = session().use { s ->
        s.open("c-uma")
        s.state.messageDraft = "see you at noon"
        // The candidates arrive asynchronously; the third one is picked below.
        s.state.generateReplies()
        awaitUntil { s.state.replyCandidates != null }
        assertEquals("Replies ready", s.state.status)
        val pick = s.state.replyCandidates!!.candidates[2]
        s.state.selectReplyCandidate(pick)
        assertEquals(pick.text, s.state.messageDraft)
        assertNull(s.state.replyCandidates)
        // The original draft is kept as the intentText of the selected candidate draft.
        assertEquals("see you at noon", s.state.selectedCandidateDraft?.intentText)
    }

    @Test
    fun `reply candidates need a draft, can be dismissed, and stop when AI points run out`(): Unit = session().use { s ->
        s.open("c-uma")
        s.state.generateReplies()
        // With an empty draft, generating only raises the composer hint.
        assertTrue(s.state.composerEmptyHintVisible)
        assertEquals("Type what you want to translate first", composerTranslateEmptyHint("en"))
        s.state.messageDraft = "on my way"
        s.state.generateReplies()
        awaitUntil { s.state.replyCandidates != null }
        s.state.dismissReplyCandidates()
        assertNull(s.state.replyCandidates)
        val user = s.backend.stub.state.userByEmail("sam@example.com")!!
        // Setting usage to the limit exhausts the AI points, so the next generation ends with the
        // exhausted status.
        user.usage["assistant"] = s.backend.stub.state.usageLimit(user, "assistant")
        s.state.generateReplies()
        awaitUntil { !s.state.generatingReplies }
        assertEquals("AI points exhausted.", s.state.status)
    }
}
