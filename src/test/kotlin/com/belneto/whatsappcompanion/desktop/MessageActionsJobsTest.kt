/*
 * Exercises the message actions of an open conversation end to end: each test signs in a
 * `DesktopSession` seeded with one user's chats, opens a chat by setting `selectedChat` and
 * loading its messages, then runs a handler or `DesktopChatState` call and polls with `awaitUntil`
 * until the asynchronous work settles. Assertions check both the client state and the stub
 * backend's own records through `serverChat`. The playback test also prepares a virtual display
 * and a silent ALSA device before any JavaFX media is used, and the forward-rule test calls the
 * pure rule functions directly without a session.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.mutableStateOf
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.ChatSummary
import com.sun.jna.Library
import com.sun.jna.Native
import java.io.File
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * What a message's menu and bubble do in the open conversation (re-translate, transcribe,
 * play, pin, the pinned banner's jump, forward), through [DesktopChatState] against the stand-in.
 */
class MessageActionsJobsTest {

    /** Sam with a connected WhatsApp account: Uma (150 messages), Vic, and two Flore groups. */
    private fun seed(): JSONObject {
        // Uma's 150 messages give a history longer than one loaded page, so the pinned-jump test
        // has to page back for "Message 2".
        val history = JSONArray()
        for (i in 1..150) {
            // Every third message is outgoing (3, 6, …, 150), so 50 are outgoing and 100 incoming;
            // 148 and 149 are both incoming.
            history.put(JSONObject().put("text", "Message $i").put("direction", if (i % 3 == 0) "outgoing" else "incoming"))
        }
        // Vic has a single incoming "Hi there", Team is a Flore group where Sam is admin, and Club
        // one where Sam is only a member; the pin tests depend on these two roles.
        return JSONObject().put(
            "users",
            JSONArray().put(
                JSONObject().put("email", "sam@example.com").put("flore_id", "11223344").put("password", "sam-pass")
                    .put("sessions", JSONArray().put(JSONObject().put("session_id", "wa-sam").put("channel_type", "whatsapp").put("phone", "+15550001111")))
                    .put(
                        "chats",
                        JSONArray()
                            .put(JSONObject().put("session_id", "wa-sam").put("title", "Uma").put("messages", history))
                            .put(JSONObject().put("session_id", "wa-sam").put("title", "Vic")
                                .put("messages", JSONArray().put(JSONObject().put("text", "Hi there").put("direction", "incoming"))))
                            .put(JSONObject().put("channel_type", "flore").put("chat_type", "group").put("title", "Team")
                                .put("group_id", "g1").put("group_role", "admin")
                                .put("messages", JSONArray().put(JSONObject().put("text", "Team news").put("sender_name", "Kim"))))
                            .put(JSONObject().put("channel_type", "flore").put("chat_type", "group").put("title", "Club")
                                .put("group_id", "g2").put("group_role", "member")
                                .put("messages", JSONArray().put(JSONObject().put("text", "Club news").put("sender_name", "Lee")))),
                    ),
            ),
        )
    }

    /**
     * Signing in starts the chat sync in the background, so the session is not handed out until
     * the four seeded chats have all arrived.
     */
    private fun signedIn(): DesktopSession = DesktopSession(seed()).also { session ->
        session.signInWithEmailCode()
        awaitUntil { session.state.chats.size >= 4 }
    }

    /**
     * Throws if no chat has this display title, so a typo in a test fails at once instead of
     * acting on the wrong chat.
     */
    private fun DesktopSession.chat(title: String): ChatSummary = state.chats.first { it.displayTitle() == title }

    /** Opens the chat the way the list does: select it, then the conversation load. */
    private fun DesktopSession.open(title: String): ChatSummary {
        val chat = chat(title)
        // Selection must come first: `loadMessages` loads the conversation of whichever chat is
        // selected.
        state.selectedChat = chat
        runBlocking { state.loadMessages() }
        return chat
    }

    /**
     * Reads the backend's own record of the chat, so assertions see what the server stored rather
     * than the client's optimistic copy; `!!` and `getValue` throw if the user or chat is absent.
     */
    private fun DesktopSession.serverChat(chatId: String) =
        backend.stub.state.userByEmail("sam@example.com")!!.chats.getValue(chatId)

    /** A peer sends a voice message of [bytes] to [chat]; returns its id. */
    private fun DesktopSession.incomingVoice(chat: ChatSummary, bytes: ByteArray? = null): String {
        val body = JSONObject().put("message_type", "audio").put("sender_name", "Vic")
        // Without explicit bytes no media is attached and the backend answers with its own default
        // voice payload, which the transcription test expects as 4096 bytes of audio/ogg.
        if (bytes != null) body.put("media_base64", Base64.getEncoder().encodeToString(bytes)).put("mime_type", "audio/wav")
        return backend.post("/stub/chats/${chat.chatId}/incoming", body).getJSONObject("message").getString("message_id")
    }

    @Test
    fun `re-translating a received message shows the next model's translation`(): Unit = signedIn().use { session ->
        session.open("Vic")
        val message = session.state.messages.first { it.originalText == "Hi there" }
        // The handler returns before the work is done, so the result is read only after the status
        // text reports completion.
        RetranslateMessageHandler(session.state)(message.messageId)
        awaitUntil { session.state.status == "Translation updated" }
        val updated = session.state.messages.first { it.messageId == message.messageId }
        // The "#2" marks the second model's output, which shows that re-translating did not reuse
        // the first translation.
        assertEquals("[zh #2] Hi there", updated.translation?.translatedText)
        assertTrue(session.state.retranslatingMessageIds.isEmpty())
    }

    @Test
    fun `transcribing a voice message gives its transcript, and other messages the error text`(): Unit = signedIn().use { session ->
        val vic = session.open("Vic")
        val voiceId = session.incomingVoice(vic)
        // Reloads so the new voice message, posted straight to the backend, appears in
        // `state.messages`.
        runBlocking { session.state.loadMessages() }
        val config = session.state.authConfig!!
        val voice = session.state.messages.first { it.messageId == voiceId }
        val transcribing = mutableStateOf(true)
        val transcript = mutableStateOf<String?>(null)
        val error = mutableStateOf<String?>(null)
        // The three mutable states play the role of the bubble's UI state; the call must clear
        // `transcribing` and fill exactly one of transcript or error.
        runBlocking { transcribeVoiceMessage(config, voice, transcribing, transcript, error) }
        assertEquals("transcribed 4096 bytes of audio/ogg", transcript.value)
        assertFalse(transcribing.value)
        assertNull(error.value)

        // A text message is answered 422 not_audio: no transcript, the shared error text.
        val text = session.state.messages.first { it.originalText == "Hi there" }
        val failed = mutableStateOf<String?>(null)
        val none = mutableStateOf<String?>(null)
        // A fresh set of states is used so the earlier successful transcript cannot mask a failure
        // here.
        runBlocking { transcribeVoiceMessage(config, text, mutableStateOf(true), none, failed) }
        assertEquals("transcription failed", failed.value)
        assertNull(none.value)
    }

    @Test
    fun `playing a voice message fetches, converts and plays it, and a file that will not convert shows the load error`(): Unit =
        signedIn().use { session ->
            useDisplayAndNullSoundCard()
            // Starts from an empty media store, so the voice file has to be fetched from the
            // backend instead of taken from an earlier test.
            DesktopMediaStore.clear()
            val vic = session.open("Vic")
            val voiceId = session.incomingVoice(vic, wavTone())
            // Posted without bytes, so this message carries the backend's default payload, which
            // will not convert.
            val brokenId = session.incomingVoice(vic)
            runBlocking { session.state.loadMessages() }
            val config = session.state.authConfig!!

            // The playing-state callback may be called off the test thread, so a thread-safe list
            // collects its values.
            val states = CopyOnWriteArrayList<Boolean>()
            val preparing = mutableStateOf(true)
            val playable = mutableStateOf<File?>(null)
            val loadError = mutableStateOf<String?>(null)
            val voice = session.state.messages.first { it.messageId == voiceId }
            runBlocking { playVoiceAudio(voice, { states += it }, config, preparing, playable, loadError) }
            awaitUntil { states.isNotEmpty() }
            // The first reported state must be `true`, meaning playback actually started.
            assertEquals(true, states.first())
            assertNull(loadError.value)
            assertFalse(preparing.value)
            assertTrue(playable.value!!.length() > 0)

            // The stand-in's own voice bytes are no audio: ffmpeg refuses them.
            val broken = session.state.messages.first { it.messageId == brokenId }
            val brokenError = mutableStateOf<String?>(null)
            val brokenFile = mutableStateOf<File?>(null)
            runBlocking { playVoiceAudio(broken, {}, config, mutableStateOf(true), brokenFile, brokenError) }
            assertEquals("Failed to load audio.", brokenError.value)
            assertNull(brokenFile.value)
            // Stops the shared player so audio does not keep running into later tests.
            DesktopAudioPlayer.stop()
        }

    @Test
    fun `pinning a received message pins it on the server and in the banner, unpinning undoes it`(): Unit = signedIn().use { session ->
        val vic = session.open("Vic")
        val message = session.state.messages.first { it.originalText == "Hi there" }
        ToggleMessagePinnedHandler(session.state)(message)
        // Both conditions are needed: the id leaves `updatingMessagePinIds` when the request ends,
        // and the banner list fills from the response.
        awaitUntil { session.state.updatingMessagePinIds.isEmpty() && session.state.pinnedMessages.isNotEmpty() }
        assertTrue(session.serverChat(vic.chatId).messages.first { it.id == message.messageId }.isPinned)
        assertEquals(1, session.state.pinnedMessageCount)
        assertTrue(session.state.messages.first { it.messageId == message.messageId }.isPinned)

        // Unpins through the banner's copy of the message, the same object the banner UI would
        // pass in.
        session.state.toggleMessagePinned(session.state.pinnedMessages.first())
        awaitUntil { session.state.updatingMessagePinIds.isEmpty() && session.state.pinnedMessageCount == 0 }
        assertFalse(session.serverChat(vic.chatId).messages.first { it.id == message.messageId }.isPinned)
    }

    @Test
    fun `in a group only a member allowed to pin gets the pin, and a refused pin is rolled back with its error`(): Unit =
        signedIn().use { session ->
            val club = session.open("Club")
            // Sam is only a member of Club, so the server-reported access forbids pinning.
            assertEquals(false, session.state.floreGroupPinAccess?.canPinMessages)
            val clubMessage = session.state.messages.first { it.originalText == "Club news" }
            assertFalse(shouldShowDesktopPinAction(true, canManageDesktopFlorePins(session.state.floreGroupPinAccess), clubMessage))
            session.state.toggleMessagePinned(clubMessage)
            // Checked right after the call with no waiting: a refused pin must never enter the
            // updating set or send a request.
            assertTrue(session.state.updatingMessagePinIds.isEmpty())
            assertFalse(session.serverChat(club.chatId).messages.first { it.text == "Club news" }.isPinned)

            val team = session.open("Team")
            assertTrue(canManageDesktopFlorePins(session.state.floreGroupPinAccess))
            session.state.toggleMessagePinned(session.state.messages.first { it.originalText == "Team news" })
            awaitUntil { session.state.updatingMessagePinIds.isEmpty() && session.state.pinnedMessageCount == 1 }
            assertTrue(session.serverChat(team.chatId).messages.first { it.text == "Team news" }.isPinned)

            // The server no longer has the message: 404, and the optimistic pin is taken back.
            val gone = session.state.messages.first { it.originalText == "Team news" }.copy(messageId = "gone", isPinned = false)
            session.state.toggleMessagePinned(gone)
            awaitUntil { session.state.status.startsWith("Pin update failed") }
            assertTrue(session.state.status.startsWith("Pin update failed: HTTP 404"), session.state.status)
            // The count stays at 1, the earlier Team pin, which shows the optimistic pin for
            // "gone" was removed after the 404.
            assertEquals(1, session.state.pinnedMessageCount)
            assertTrue(session.state.pinnedMessages.none { it.messageId == "gone" })
        }

    @Test
    fun `opening a pinned message older than the loaded page loads older pages and jumps to it`(): Unit = signedIn().use { session ->
        val uma = session.chat("Uma")
        // Pinned directly on the server before the chat is opened, so the client only learns of it
        // from the pinned list.
        session.serverChat(uma.chatId).messages.first { it.text == "Message 2" }.isPinned = true
        session.open("Uma")
        val pinned = session.state.pinnedMessages.single()
        assertTrue(session.state.messages.none { it.messageId == pinned.messageId })
        // `pinnedJumpRequest` only goes up; remembering it lets the test wait for this particular
        // jump to finish.
        val request = session.state.pinnedJumpRequest

        session.state.openPinnedMessage(pinned)
        awaitUntil { session.state.pinnedJumpRequest > request }
        assertEquals(pinned.messageId, session.state.pinnedJumpMessageId)
        assertNull(session.state.pinnedJumpHistoryNotice)
        assertTrue(session.state.messages.any { it.messageId == pinned.messageId })
        // Older pages must be merged in timestamp order, not appended after the newer messages.
        assertEquals(session.state.messages.sortedBy { it.messageTimestamp }, session.state.messages)
    }

    @Test
    fun `a pinned message the history never reaches, or whose pages fail, gives the notice and no jump`(): Unit =
        signedIn().use { session ->
            session.open("Vic")
            // An id that no page will ever contain, so paging continues until the history has no
            // more pages.
            val missing = session.state.messages.first().copy(messageId = "not-in-history")
            var request = session.state.pinnedJumpRequest
            session.state.openPinnedMessage(missing)
            awaitUntil { session.state.pinnedJumpRequest > request }
            assertEquals(PinnedJumpHistoryStopReason.ReachedBeginning, session.state.pinnedJumpHistoryNotice?.reason)
            assertNull(session.state.pinnedJumpMessageId)

            request = session.state.pinnedJumpRequest
            // A loader that always throws stands in for a failing fetch; the notice must change to
            // `LoadFailed` and, as before, no jump target is set.
            session.state.openPinnedMessage(missing) { _, _, _, _ -> error("HTTP 500: down") }
            awaitUntil { session.state.pinnedJumpRequest > request }
            assertEquals(PinnedJumpHistoryStopReason.LoadFailed, session.state.pinnedJumpHistoryNotice?.reason)
            assertEquals(
                "History could not be loaded. This pinned message is shown without its surrounding history.",
                desktopPinnedJumpHistoryMessage(session.state.pinnedJumpHistoryNotice!!.reason, "en"),
            )

            // A page whose oldest message does not move the cursor stops the search.
            val stuck = runBlocking {
                // The loader returns the same messages every time, so the oldest message never
                // changes; the search must stop with `CursorDidNotAdvance` instead of looping.
                loadPinnedMessageHistory(session.state.messages, missing) { _, _ -> session.state.messages }
            }
            assertEquals(PinnedJumpHistoryStopReason.CursorDidNotAdvance, stuck.notice?.reason)
        }

    @Test
    fun `forwarding to an assistant and a chat with a note sends both and polls the AI step to done`(): Unit =
        signedIn().use { session ->
            session.state.forwardPollIntervalMs = 100
            session.open("Uma")
            // `last` picks the most recent message with this text; 149 is incoming, so it can be
            // forwarded with translation.
            val source = session.state.messages.last { it.originalText == "Message 149" }
            OpenForwardHandler(session.state)(source)
            awaitUntil { session.state.forwardSession?.loadingTargets == false }
            val targets = session.state.forwardSession!!.availableTargets
            val assistant = targets.first { isExactAssistantForwardTarget(it) }
            val vic = targets.first { it.title == "Vic" }
            ToggleForwardTargetCallback(session.state)(assistant)
            ToggleForwardTargetCallback(session.state)(vic)
            SetForwardNoteCallback(session.state)("see this")
            // Translation can be turned on here because Vic, a WhatsApp target, is selected.
            session.state.setForwardTranslate(true)
            assertTrue(session.state.forwardSession!!.translateBeforeSend)
            session.state.submitForward()

            // The sends finish before the assistant's AI step does, so the test waits for an AI
            // status of "done".
            awaitUntil { session.state.forwardSession?.results?.any { it.ai?.status == "done" } == true }
            val results = session.state.forwardSession!!.results
            // Results come back in the order the targets were selected, assistant first and Vic
            // second.
            assertEquals(listOf(assistant.chatId, vic.chatId), results.map { it.chatId })
            assertTrue(results.all { it.ok })
            // Only the WhatsApp target records "translated"; the note is sent to Vic as a separate
            // message.
            assertEquals("translated", results.first { it.chatId == vic.chatId }.conversionReason)
            awaitUntil { session.serverChat(vic.chatId).messages.any { it.text == "see this" } }
            assertTrue(session.serverChat(assistant.chatId).messages.any { it.text?.startsWith("Received your forwarded text") == true })

            session.state.cancelForward()
            // Cancelling discards the whole forward session, results included.
            assertNull(session.state.forwardSession)
        }

    @Test
    fun `a target that could not be reached is offered again and retried alone`(): Unit = signedIn().use { session ->
        session.open("Uma")
        val source = session.state.messages.last { it.originalText == "Message 148" }
        session.state.openForward(source)
        awaitUntil { session.state.forwardSession?.loadingTargets == false }
        val targets = session.state.forwardSession!!.availableTargets
        val vic = targets.first { it.title == "Vic" }
        val team = targets.first { it.title == "Team" }
        session.state.toggleForwardTarget(vic)
        session.state.toggleForwardTarget(team)
        // The blocked flag makes the backend refuse delivery to Vic while Team still succeeds.
        session.serverChat(vic.chatId).blocked = true
        session.state.submitForward()
        awaitUntil { session.state.forwardSession?.submitted == true }
        val failed = session.state.forwardSession!!.results.first { it.chatId == vic.chatId }
        assertFalse(failed.ok)
        assertEquals("That target could not be reached", desktopForwardErrorText(failed.error, "en"))

        session.serverChat(vic.chatId).blocked = false
        // A retry keeps only the failed targets selected, so Team is not sent the message again.
        session.state.retryFailedForward()
        awaitUntil { session.state.forwardSession?.submitted == true && session.state.forwardSession?.submitting == false }
        val retried = session.state.forwardSession!!
        assertEquals(listOf(vic.chatId), retried.selectedTargets.map { it.chatId })
        assertTrue(retried.results.single().ok)
        // Team has exactly one copy of "Message 148", the first send and not a second.
        assertEquals(1, session.serverChat(team.chatId).messages.count { it.text == "Message 148" })
        assertEquals(1, session.serverChat(vic.chatId).messages.count { it.text == "Message 148" })
    }

    @Test
    fun `forward rules - translate only towards WhatsApp or Telegram, at most five per channel, nine in all`() {
        // Only the id and channel vary between targets; every other field is the same for each of
        // them.
        fun target(id: String, channel: String) = ForwardTargetOption(id, id, channel, "dm", false, true, false, false, false)
        val text = ChatMessage.fromJson(JSONObject().put("message_id", "m1").put("chat_id", "c1").put("message_type", "text")
            .put("original_text", "hello").put("message_timestamp", "2026-01-01T00:00:00Z"))
        // Translation is offered only when some target is on WhatsApp or Telegram; a Flore-only
        // selection gets no toggle.
        assertFalse(shouldOfferTranslateToggle(text, listOf(target("flore:user:a", "flore"))))
        assertTrue(shouldOfferTranslateToggle(text, listOf(target("c1", "whatsapp"))))

        val fiveWhatsApp = (1..5).map { target("w$it", "whatsapp") }
        // Five WhatsApp targets fill that channel, so a sixth is refused while a Telegram target
        // still fits.
        assertFalse(canAddForwardTarget(fiveWhatsApp, target("w6", "whatsapp")))
        assertTrue(canAddForwardTarget(fiveWhatsApp, target("t1", "telegram")))
        val nine = fiveWhatsApp + (1..4).map { target("t$it", "telegram") }
        // Five WhatsApp plus four Telegram make nine, the overall cap, so even a Flore target is
        // refused.
        assertFalse(canAddForwardTarget(nine, target("flore:user:b", "flore")))
        // A view-once message never gets the forward action.
        assertFalse(shouldShowDesktopForwardAction(text.copy(isViewOnce = true)))
    }

    /** One second of a 440 Hz tone as 16-bit mono WAV. */
    private fun wavTone(): ByteArray {
        // 8000 samples at 8000 Hz is one second; the amplitude of 8000 stays well inside the
        // 16-bit range.
        val rate = 8000
        val samples = ShortArray(rate) { (Math.sin(2 * Math.PI * 440 * it / rate) * 8000).toInt().toShort() }
        // The header is 44 bytes and the data is 8000 × 2 = 16000 bytes, giving 16044 bytes in
        // all; WAV fields are little-endian.
        val data = java.nio.ByteBuffer.allocate(44 + samples.size * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        // The RIFF size counts everything after its own field: 36 remaining header bytes plus
        // 16000 data bytes, 16036.
        data.put("RIFF".toByteArray()).putInt(36 + samples.size * 2).put("WAVE".toByteArray())
        // A 16-byte fmt chunk: PCM (1), one channel, 8000 Hz, 16000 bytes per second, 2-byte
        // frames, 16 bits per sample.
        data.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        data.put("data".toByteArray()).putInt(samples.size * 2)
        samples.forEach { data.putShort(it) }
        return data.array()
    }

    /**
     * A JNA binding to the C library's `setenv`, because the JVM cannot change its own process
     * environment while native code reads that environment.
     */
    private interface LibC : Library {
        fun setenv(name: String, value: String, overwrite: Int): Int
    }

    /**
     * JavaFX media needs a display and a sound card. Without a display an Xvfb is started (it ends
     * with its last client); the sound card is ALSA's null device, read from the `.asoundrc` of a
     * private HOME that the native side sees.
     */
    private fun useDisplayAndNullSoundCard() {
        // Once the toolkit is running it has already picked its display and audio device, so
        // changing the environment would have no effect.
        if (FxToolkit.isStarted) return
        val libc = Native.load("c", LibC::class.java)
        val home = Files.createTempDirectory("alsa-home").toFile()
        // `pcm.!default` replaces the default ALSA device with one of type null, which accepts
        // audio and discards it.
        File(home, ".asoundrc").writeText("pcm.!default { type null }\n")
        // The last argument 1 overwrites an existing HOME, so ALSA reads this `.asoundrc` rather
        // than the user's.
        libc.setenv("HOME", home.path, 1)
        if (System.getenv("DISPLAY").isNullOrBlank()) {
            // Takes the first display number from 90 to 199 with no X lock file; `first` throws if
            // every number is taken.
            val display = (90..199).first { !File("/tmp/.X$it-lock").exists() }
            // `-nolisten tcp` keeps the server to its local socket, and `-terminate` ends it when
            // its last client disconnects, so it is never explicitly stopped.
            ProcessBuilder("Xvfb", ":$display", "-screen", "0", "640x480x24", "-nolisten", "tcp", "-terminate")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val socket = File("/tmp/.X11-unix/X$display")
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
            // Waits for Xvfb's socket to appear, checking every 50 ms, and fails after 10 seconds.
            while (!socket.exists()) {
                check(System.nanoTime() < deadline) { "Xvfb did not start" }
                Thread.sleep(50)
            }
            // DISPLAY is set only after the socket exists, so the toolkit never tries to connect
            // to a server that has not started yet.
            libc.setenv("DISPLAY", ":$display", 1)
        }
    }
}
