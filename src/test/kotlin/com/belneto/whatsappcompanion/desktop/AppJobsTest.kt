/*
 * Covers the AI channel's bots, media storage counting and clearing, the release-feed update check
 * with download verification and install, the command-line local update, the tray's window
 * restore, and notifications for new messages. Most tests run a DesktopSession against its backend
 * stub. The update test instead starts a separate BackendStub on the port of the release feed URL,
 * so the checker's real request reaches it. Suspending jobs are either called inside runBlocking
 * or started and then polled with awaitUntil. Two tests change JVM-wide system properties, and one
 * of them puts its property back in a finally block.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import androidx.compose.ui.window.WindowState
import com.belneto.whatsappcompanion.AiChannelAvailability
import java.io.File
import java.net.URI
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.json.JSONArray
import org.json.JSONObject

/** The AI channel and the app's own jobs. */
class AppJobsTest {
    /**
     * The bot list of the first seeded user gets one bot, which becomes the single bot listed
     * after loading.
     */
    private fun seedWithBot() = seedWithChats().also {
        it.getJSONArray("users").getJSONObject(0).put("bots", JSONArray().put(JSONObject().put("name", "Echo")))
    }

    @Test
    fun `the AI channel lists the bots, creates one from a name and opens its chat`(): Unit = DesktopSession(seedWithBot()).use { session ->
        val state = session.state
        session.signInWithEmailCode()
        // loadAiChannel suspends, so running it inside runBlocking means it has finished before
        // the assertions.
        runBlocking { state.loadAiChannel() }
        assertEquals(AiChannelAvailability.Awake, state.aiChannelAvailability)
        assertEquals(listOf("Echo"), state.aiChannelBots.map { it.name })

        // The padded name is expected to come back trimmed, and the new bot's chat is expected to
        // become the selected chat.
        state.createAiChannelBotFromName("  Helper ")
        awaitUntil { state.aiChannelBots.any { it.name == "Helper" } && !state.creatingAiBot }
        val helper = state.aiChannelBots.single { it.name == "Helper" }
        assertEquals(helper.chatId, state.selectedChat?.chatId)

        // Opening an existing bot selects its chat asynchronously, hence the wait.
        state.openAiChannelBot(state.aiChannelBots.single { it.name == "Echo" })
        awaitUntil { state.selectedChat?.chatId == state.aiChannelBots.single { it.name == "Echo" }.chatId }
    }

    @Test
    fun `storage management counts the stored media and clears it`(): Unit = DesktopSession().use { session ->
        session.signInWithEmailCode()
        val chat = session.state.chats.first { it.displayTitle() == "Uma" }
        // The stub injects an incoming image message, so the chat has exactly one message with
        // media.
        session.backend.post("/stub/chats/${chat.chatId}/incoming", JSONObject().put("text", "photo").put("message_type", "image"))
        session.state.selectedChat = chat
        runBlocking { session.state.loadMessages() }
        val image = session.state.messages.first { it.media != null }
        // As the rail does when the loaded messages change: their media are stored and counted.
        val usage = mutableStateOf(MediaUsage(0L, 0))
        // The media of the loaded messages is stored locally and the usage counter is updated. A
        // count of 1 is that one image.
        runBlocking { fetchMissingMediaAndEvict(session.state, this, usage) }
        assertEquals(1, usage.value.count)
        assertTrue(DesktopMediaStore.getLocalFile(image.messageId, "image")!!.isFile)
        // Clearing the cache resets the usage to zero bytes and zero files.
        runBlocking { clearMediaCacheAndRefresh(this, usage) }
        assertEquals(MediaUsage(0L, 0), usage.value)
    }

    @Test
    fun `the update check finds the feed's release and the in-app download checks size and hash`() {
        // user.home is pointed at a fresh temp directory before any update code runs.
        System.setProperty("user.home", Files.createTempDirectory("update-home").toString())
        val feed = URI(DesktopReleaseConfig.releaseFeedUrl)
        // The stub serves a release newer than the app, so the checker reports an update.
        com.belneto.whatsappcompanion.stub.BackendStub(feed.port, JSONObject().put("update_version", "9.9.9")).let { stub ->
            stub.start()
            try {
                val result = runBlocking { DesktopUpdateChecker().check() }
                // The cast fails the test if the check gives any other result.
                val release = (result as DesktopUpdateCheckResult.UpdateAvailable).release
                assertEquals("9.9.9", release.version)
                val msi = release.msi!!
                val ok = DesktopUpdateDownloader().download(release.version, msi.url, msi.sha256, msi.sizeBytes)
                assertEquals(DesktopDownloadStatus.Ready, ok.status)
                // The same file checked against a different expected hash must fail verification
                // rather than be marked ready.
                val bad = DesktopUpdateDownloader().download(release.version, msi.url, "0".repeat(64), msi.sizeBytes)
                assertEquals(DesktopDownloadStatus.VerifyFailed, bad.status)
                // Off Windows the downloaded installer is never started.
                val install = runBlocking { installUpdate(ok.msi!!, msi, release) }
                assertEquals(DesktopInstallStatus.Refused, install.status)
            } finally {
                stub.stop()
            }
        }
    }

    @Test
    fun `a local update from the command line with a wrong SHA-256 is refused`() {
        // The installer path and --sha256 parse into a request. Without --sha256, parsing gives
        // null.
        val request = parseDesktopLocalUpdateArgs(arrayOf("--install-update", "x.msi", "--sha256", "ab"))
        assertEquals(DesktopLocalUpdateRequest("x.msi", "ab"), request)
        assertNull(parseDesktopLocalUpdateArgs(arrayOf("--install-update", "x.msi")))

        val msi = File(Files.createTempDirectory("local-update").toFile(), "setup.msi").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val osName = System.getProperty("os.name")
        // os.name is set to a Windows name so the install gets as far as checking the hash. It is
        // restored in finally because the property is shared across the JVM.
        System.setProperty("os.name", "Windows 11")
        try {
            // The file's bytes do not match the given hash, so the outcome is VerifyFailed.
            val outcome = runDesktopLocalUpdateInstall(DesktopLocalUpdateRequest(msi.path, "0".repeat(64)))
            assertEquals(DesktopInstallStatus.VerifyFailed, outcome.status)
        } finally {
            System.setProperty("os.name", osName)
        }
    }

    @Test
    fun `the tray's Show brings a hidden, minimized window back`() {
        val windowState = WindowState(isMinimized = true)
        val visible = mutableStateOf(false)
        // A single call both makes the window visible and clears its minimized flag.
        showWindow(windowState, visible)
        assertTrue(visible.value)
        assertEquals(false, windowState.isMinimized)
    }

    @Test
    fun `new incoming messages notify, one per chat, while the window is inactive, unless the chat is muted`(): Unit = DesktopSession().use { session ->
        val state = session.state
        session.signInWithEmailCode()
        val tray = TrayState()
        // The snapshot starts null. The first call has no collector, so anything it sends is not
        // counted, and only notifications from the second call are checked.
        val snapshot = mutableStateOf<Map<String, String?>?>(null)
        runBlocking { notifyOnNewMessages(state, false, tray, snapshot) }
        val (uma, vic, assistant) = listOf("Uma", "Vic", "Assistant").map { title -> state.chats.first { it.displayTitle() == title } }
        // The Vic chat is muted only in local state.
        state.mapChats { if (it.chatId == vic.chatId) it.copy(notificationsMuted = true) else it }
        session.backend.post("/stub/chats/${uma.chatId}/incoming", JSONObject().put("text", "Are you there?").put("sender_name", "Uma"))
        session.backend.post("/stub/chats/${vic.chatId}/incoming", JSONObject().put("text", "muted one"))
        session.backend.post("/stub/chats/${assistant.chatId}/incoming", JSONObject().put("text", "Reminder"))
        val refreshed = com.belneto.whatsappcompanion.fetchInboxPages(state.authConfig!!)
        // The chat list is refreshed from the server while each chat keeps its local muted flag,
        // which the refreshed items would otherwise overwrite.
        state.mapChats { chat -> refreshed.items.first { it.chatId == chat.chatId }.copy(notificationsMuted = chat.notificationsMuted) }

        val sent = mutableListOf<Notification>()
        // The tray collects on the same thread as the sender, as in the window.
        runBlocking {
            val collector = launch { tray.notificationFlow.collect { sent += it } }
            // yield lets the collector subscribe before notifications are sent on the same thread.
            yield()
            notifyOnNewMessages(state, false, tray, snapshot)
            collector.cancel()
        }
        // Sorting removes any dependence on order. Each of the two unmuted chats gives one
        // notification, and the muted chat gives none.
        assertEquals(listOf("Assistant" to "Reminder", "Uma" to "Are you there?"), sent.map { it.title to it.message }.sortedBy { it.first })
    }
}
