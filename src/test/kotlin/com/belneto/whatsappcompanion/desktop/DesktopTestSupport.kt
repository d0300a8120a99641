package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.StubBackend
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/** A user with a WhatsApp account and two chats, as the stand-in's seed. */
fun seedWithChats(): JSONObject = JSONObject().put(
    "users",
    JSONArray().put(
        JSONObject().put("email", "sam@example.com").put("flore_id", "11223344").put("password", "sam-pass")
            .put("sessions", JSONArray().put(JSONObject().put("session_id", "wa-sam").put("channel_type", "whatsapp")))
            .put(
                "chats",
                JSONArray()
                    .put(JSONObject().put("session_id", "wa-sam").put("title", "Uma")
                        .put("messages", JSONArray().put(JSONObject().put("text", "Lunch today?").put("direction", "incoming"))))
                    .put(JSONObject().put("session_id", "wa-sam").put("title", "Vic")),
            ),
    ),
)

/**
 * The stand-in, a fresh home folder (the app keeps its settings there) pointing sign-in at the
 * stand-in, and a state on its own scope, as the window builds it.
 */
class DesktopSession(seed: JSONObject = seedWithChats(), apiKey: String = "") : AutoCloseable {
    val backend = StubBackend(seed)
    // One thread, as the window's scope runs on its one UI thread.
    private val dispatcher = Dispatchers.Default.limitedParallelism(1)
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    init {
        System.setProperty("user.home", Files.createTempDirectory("desktop-home").toString())
        BackendUrlStore.save(backend.baseUrl)
    }

    val state = DesktopChatState(scope, backend.baseUrl, apiKey)

    /** Signs in the way the sign-in screen does with an emailed code, read from the stand-in. */
    fun signInWithEmailCode(email: String = "sam@example.com") {
        state.sendEmailLoginCode(email)
        awaitUntil { state.emailOtpSent }
        state.signInWithEmailOtp(email, backend.stub.state.otps.getValue(email).code)
        awaitUntil { state.authConfig != null && !state.loadingChats }
    }

    /** Waits until what was started on the state's scope so far has run up to its first wait. */
    fun settle() = runBlocking(dispatcher) {}

    override fun close() {
        scope.cancel()
        backend.close()
    }
}

/**
 * Runs [pick] (the user picking a chat) while the chat-list reload that follows a change waits on
 * the stand-in: [start] sends the change, [saved] holds once the stand-in has it and [reloading]
 * once the app has begun the reload. The stand-in serves one request at a time, under its state's
 * lock.
 */
fun DesktopSession.pickWhileListReloads(start: () -> Unit, saved: () -> Boolean, reloading: () -> Boolean, pick: () -> Unit) {
    val uiThread = CountDownLatch(1)
    synchronized(backend.stub.state) {
        start()
        settle()
        // Held until the stand-in is held again, so the reply cannot start the reload before.
        state.scope.launch { uiThread.await() }
    }
    awaitUntil(condition = saved)
    synchronized(backend.stub.state) {
        uiThread.countDown()
        awaitUntil(condition = reloading)
        settle()
        pick()
    }
}

/** Waits (up to [timeoutMs]) until [condition] holds; state changes happen on other threads. */
fun awaitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}
