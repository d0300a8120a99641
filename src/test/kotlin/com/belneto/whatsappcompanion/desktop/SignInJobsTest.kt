/*
 * Drives DesktopChatState through each sign-in path against the backend of a DesktopSession. Each
 * test calls a state method, then polls with awaitUntil until flags such as authConfig,
 * loadingChats, loginError or emailOtpSent settle. The browser is played with raw HTTP: the
 * private authUrl is read by reflection, and its 302 Location is taken by hand and fetched to hand
 * the code to the app's redirectUri. Phone approvals, revocations and issued codes come from the
 * backend's /stub routes and from backend.stub.state. Restart cases build a second
 * DesktopChatState on its own scope, so it sees only what the first one saved in the stores.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.json.JSONObject

/**
 * Sign-in and session: browser sign-in, ID and password, emailed code, QR code, the
 * backend address and key typed by hand, the session restored at start and sign-out.
 *
 * The saved session is protected with a key kept by the Secret Service (`secret-tool`), so on
 * Linux these tests need a D-Bus session bus with an unlocked keyring (see .ci/run).
 */
class SignInJobsTest {
    /**
     * The loginProblem and wrongCredentials texts of this copy are compared with loginError below,
     * so those assertions follow the copy instead of literal strings.
     */
    private val copy = desktopLoginCopy("")

    /** The address the app opens in the browser for [session]. */
    private fun authorizeUrl(session: GoogleAuthBrowserSession): String =
        GoogleAuthBrowserSession::class.java.getDeclaredField("authUrl").apply { isAccessible = true }.get(session) as String

    /** What a browser does with [url]: one request, no redirects followed; returns the status and Location. */
    private fun get(url: String): Pair<Int, String?> {
        val conn = URL(url).openConnection() as HttpURLConnection
        // HttpURLConnection follows redirects by default, which would hide the 302 and the
        // Location that carries the callback code.
        conn.instanceFollowRedirects = false
        return try {
            // Reading responseCode sends the request, so a refused connection throws here; the
            // cancel test relies on that ConnectException.
            conn.responseCode to conn.getHeaderField("Location")
        } finally {
            // Done in finally so the connection is released even when the request throws.
            conn.disconnect()
        }
    }

    /** Waits until the sign-in screen shows "Waiting for browser" for a session other than [previous]. */
    private fun DesktopChatState.awaitBrowserSession(previous: GoogleAuthBrowserSession? = null): GoogleAuthBrowserSession {
        // Comparing by identity with previous lets the retry test wait for a newly started session
        // instead of returning the failed one still held by the state.
        awaitUntil { loginWaitingForBrowser && googleBrowserSession.let { it != null && it !== previous } }
        return googleBrowserSession!!
    }

    /** A second start of the app on the same home folder, as the window builds it with no key typed. */
    private fun newStart(session: DesktopSession, block: (DesktopChatState) -> Unit) {
        // SupervisorJob keeps one failing child coroutine from cancelling the rest;
        // Dispatchers.Default runs them off the test thread.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            block(DesktopChatState(scope, session.backend.baseUrl, ""))
        } finally {
            // Cancelling the scope ends the second state's work when the block finishes, even when
            // an assertion inside it throws.
            scope.cancel()
        }
    }

    @Test
    fun `Google sign-in in the browser signs the app in`(): Unit = DesktopSession().use { s ->
        s.state.signInWithGoogle()
        val browserSession = s.state.awaitBrowserSession()
        // The authorize address must answer 302 with a Location under the app's redirectUri; the
        // test plays the browser by fetching both in turn.
        val (status, callback) = get(authorizeUrl(browserSession))
        assertEquals(302, status)
        assertTrue(callback!!.startsWith(browserSession.redirectUri))
        // The app's listener answers the callback with 200 before sign-in has finished, so the
        // next line waits for the result.
        assertEquals(200, get(callback).first)
        // Waiting for loadingChats to fall as well keeps the checks from running while the first
        // chat load is still in progress.
        awaitUntil { s.state.authConfig != null && !s.state.loadingChats }
        assertEquals("google.user@example.com", s.state.signedInEmail)
        assertEquals(s.backend.baseUrl, s.state.authConfig?.baseUrl)
        assertFalse(s.state.loginWaitingForBrowser)
    }

    @Test
    fun `cancel stops the wait and a failed browser sign-in is retried with Try again`(): Unit = DesktopSession().use { s ->
        s.state.signInWithGoogle()
        val cancelled = s.state.awaitBrowserSession()
        s.state.cancelGoogleSignIn()
        awaitUntil { !s.state.loginWaitingForBrowser && !s.state.loadingChats }
        assertNull(s.state.loginError)
        assertNull(s.state.googleBrowserSession)
        // After cancel nothing listens on redirectUri any more, so the connection is refused.
        assertFailsWith<ConnectException> { get(cancelled.redirectUri) }

        // The browser comes back with a code the backend does not know.
        s.state.signInWithGoogle()
        val failing = s.state.awaitBrowserSession()
        val callback = get(authorizeUrl(failing)).second!!
        get(callback.replace("code=gc_", "code=gc_x"))
        awaitUntil { s.state.loginError != null }
        // A failed browser exchange shows the generic loginProblem text, not wrongCredentials.
        assertEquals(copy.loginProblem, s.state.loginError)
        assertNull(s.state.authConfig)

        s.state.retryLastLogin()
        // retryLastLogin starts a fresh browser session; passing failing makes the wait skip the
        // old one.
        val retried = s.state.awaitBrowserSession(failing)
        get(get(authorizeUrl(retried)).second!!)
        awaitUntil { s.state.authConfig != null && !s.state.loadingChats }
        assertNull(s.state.loginError)
    }

    @Test
    fun `signing in with ID and password lists the user's chats`(): Unit = DesktopSession().use { s ->
        s.state.signInWithFloreId("11223344", "sam-pass")
        awaitUntil { s.state.authConfig != null && !s.state.loadingChats }
        assertEquals("sam@example.com", s.state.signedInEmail)
        assertTrue(s.state.chats.any { it.displayTitle() == "Uma" })
    }

    @Test
    fun `an emailed code signs the app in`(): Unit = DesktopSession().use { s ->
        s.state.sendEmailLoginCode("sam@example.com")
        // Once the code has been sent, emailOtpSent is up but no authConfig exists yet.
        awaitUntil { s.state.emailOtpSent && !s.state.loadingChats }
        assertNull(s.state.authConfig)
        // The code is read from the backend's state, as the user would read it from the email.
        s.state.signInWithEmailOtp("sam@example.com", s.backend.stub.state.otps.getValue("sam@example.com").code)
        awaitUntil { s.state.authConfig != null && !s.state.loadingChats }
        assertEquals("sam@example.com", s.state.signedInEmail)
        assertFalse(s.state.emailOtpSent)
        // The start path: the main screen lists the chats of the session signed in at the stand-in.
        awaitUntil { s.state.chats.isNotEmpty() }
        assertEquals(s.backend.baseUrl, s.state.authConfig?.baseUrl)
        // Only chats of the wa-sam account are compared, so chats of any other linked account do
        // not change the set.
        assertEquals(setOf("Uma", "Vic"), s.state.chats.filter { it.sessionId == "wa-sam" }.map { it.displayTitle() }.toSet())
    }

    @Test
    fun `sign-in failures show the code's own texts`(): Unit = DesktopSession().use { s ->
        s.state.signInWithFloreId("11223344", "wrong")
        awaitUntil { s.state.loginError != null }
        // A rejected ID and password show the server's message word for word, while the code
        // failures below map to texts from copy.
        assertEquals("Flore ID or password is incorrect", s.state.loginError)
        assertNull(s.state.authConfig)
        // A failed attempt must also clear loadingChats, so the screen does not stay busy.
        assertFalse(s.state.loadingChats)

        s.state.sendEmailLoginCode("sam@example.com")
        awaitUntil { s.state.emailOtpSent && !s.state.loadingChats }
        // 000000x is not a code the backend issued.
        s.state.signInWithEmailOtp("sam@example.com", "000000x")
        // Passes only if the new attempt replaced the earlier error; otherwise this wait would
        // return at once with the old text.
        awaitUntil { s.state.loginError != null }
        assertEquals(copy.wrongCredentials, s.state.loginError)

        // A malformed address already fails at the send step and shows loginProblem.
        s.state.sendEmailLoginCode("not-an-email")
        awaitUntil { s.state.loginError != null }
        assertEquals(copy.loginProblem, s.state.loginError)
        assertNull(s.state.authConfig)
    }

    @Test
    fun `a QR code approved on the phone signs the packaged app in`(): Unit = DesktopSession().use { s ->
        System.setProperty("compose.application.resources.dir", File(System.getProperty("user.home"), "resources").path)
        try {
            s.state.beginQrLoginIfPackaged()
            awaitUntil { s.state.qrLogin is DesktopQrLoginUi.Code }
            val payload = (s.state.qrLogin as DesktopQrLoginUi.Code).payload
            // The login id sits between the # and the first following dot of the payload, and the
            // backend's approve and deny routes are keyed by it.
            val loginId = payload.substringAfter('#').substringBefore('.')
            s.backend.post("/stub/qr/$loginId/approve", JSONObject().put("email", "sam@example.com"))
            awaitUntil { s.state.authConfig != null && !s.state.loadingChats }
            assertEquals("sam@example.com", s.state.signedInEmail)
            // Success clears qrLogin, so the QR screen goes away.
            assertNull(s.state.qrLogin)
            assertTrue(s.state.chats.any { it.displayTitle() == "Uma" })
        } finally {
            // Cleared in finally so later tests in the same JVM do not run as packaged.
            System.clearProperty("compose.application.resources.dir")
        }
    }

    @Test
    fun `QR sign-in starts only when packaged, and a denied code is refreshed`(): Unit = DesktopSession().use { s ->
        s.state.beginQrLoginIfPackaged()
        // A fixed pause, since nothing changes to wait for; after it neither the state nor the
        // backend may hold a QR login.
        Thread.sleep(300)
        assertNull(s.state.qrLogin)
        assertTrue(s.backend.stub.state.qrLogins.isEmpty())

        // packaged = true starts the flow without the resources property.
        s.state.beginQrLoginIfPackaged(packaged = true)
        awaitUntil { s.state.qrLogin is DesktopQrLoginUi.Code }
        val denied = (s.state.qrLogin as DesktopQrLoginUi.Code).payload
        s.backend.post("/stub/qr/${denied.substringAfter('#').substringBefore('.')}/deny")
        awaitUntil { s.state.qrLogin == DesktopQrLoginUi.Denied }

        s.state.refreshQrLogin()
        // The refreshed code must be a new payload, not the denied one shown again.
        awaitUntil { (s.state.qrLogin as? DesktopQrLoginUi.Code)?.payload.let { it != null && it != denied } }
        assertNull(s.state.authConfig)
    }

    @Test
    fun `a backend address and key typed by hand are kept and load the chats at the next start`(): Unit = DesktopSession().use { s ->
        val key = s.backend.signIn("11223344", "sam-pass").apiKey
        BackendUrlStore.save(s.backend.baseUrl)
        TokenStore.save(key)
        // The window's next start builds its state from the two stores.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            // BuildConfig.BASE_URL is only the default for load; the assertion below checks that
            // the saved address wins.
            val state = DesktopChatState(scope, BackendUrlStore.load(BuildConfig.BASE_URL), TokenStore.load().orEmpty())
            awaitUntil { state.authConfig != null && !state.loadingChats }
            // No restoreSession call is made: the typed pair alone signs the state in.
            assertEquals(AuthConfig(s.backend.baseUrl, key), state.authConfig)
            assertTrue(state.chats.any { it.displayTitle() == "Uma" })
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun `the address and key fields show unpackaged, with FLORE_DESKTOP_DEV, or after five quick taps`() {
        // The fields show whenever the app is unpackaged; once packaged, they need the environment
        // flag or the unlock.
        assertTrue(desktopDevFieldsVisible(packaged = false, envEnabled = false, unlocked = false))
        assertFalse(desktopDevFieldsVisible(packaged = true, envEnabled = false, unlocked = false))
        assertTrue(desktopDevFieldsVisible(packaged = true, envEnabled = desktopDevEnvEnabled("1"), unlocked = false))
        // The pair holds the tap count so far and the time of the last tap.
        var taps = 0 to 0L
        val unlocked = (1..5).map { i ->
            val now = i * 1_000L
            // registerDevDoorTap returns the new count and whether the fields unlock; taps keeps
            // that count together with this tap's time.
            registerDevDoorTap(taps.first, taps.second, now).also { taps = it.first to now }.second
        }
        // With taps one second apart, the fifth one unlocks.
        assertEquals(listOf(false, false, false, false, true), unlocked)
        // A tap 60 s after the last one, with four counted, restarts the count at 1 and does not
        // unlock, so the taps must come quickly.
        assertEquals(1 to false, registerDevDoorTap(4, 0L, 60_000L))
    }

    @Test
    fun `the saved session is restored at the next start`(): Unit = DesktopSession().use { s ->
        s.signInWithEmailCode()
        val key = s.state.authConfig!!.apiKey
        val file = File(System.getProperty("user.home"), ".florechat/desktop-session.json")
        assertTrue(file.isFile)
        // The API key must not appear verbatim in the saved session file.
        assertFalse(file.readText().contains(key))
        newStart(s) { state ->
            state.restoreSession()
            awaitUntil { state.authConfig != null && !state.loadingChats }
            assertEquals(AuthConfig(s.backend.baseUrl, key), state.authConfig)
            assertEquals("sam@example.com", state.signedInEmail)
            assertTrue(state.chats.any { it.displayTitle() == "Uma" })
        }
    }

    @Test
    fun `a restore refused with 401 clears the saved session, a network failure keeps it`(): Unit = DesktopSession().use { s ->
        s.signInWithEmailCode()
        // After the revoke the backend refuses the saved key, which the restore must report as a
        // sign-in elsewhere.
        s.backend.post("/stub/users/sam@example.com/revoke")
        newStart(s) { state ->
            state.restoreSession()
            awaitUntil { state.loginError != null }
            assertEquals(SIGNED_IN_ELSEWHERE_COPY, state.loginError)
            assertNull(state.authConfig)
            // A 401 also deletes the saved session, so the next start does not try it again.
            assertNull(DesktopSessionStore.load())
        }

        // Signing out first lets the second email sign-in start from an empty state.
        s.state.signOut()
        s.signInWithEmailCode()
        // Ends the session on the server behind the app's back, so the restore meets an expired
        // key and shows SESSION_EXPIRED_COPY instead.
        postServerLogout(s.state.authConfig!!)
        newStart(s) { state ->
            state.restoreSession()
            awaitUntil { state.loginError != null }
            assertEquals(SESSION_EXPIRED_COPY, state.loginError)
            assertNull(DesktopSessionStore.load())
        }

        // Port 1 on localhost is expected to refuse the connection, giving a network failure
        // rather than a 401.
        DesktopSessionStore.save(AuthConfig("http://127.0.0.1:1", "sk_unreachable"), "sam@example.com")
        newStart(s) { state ->
            state.restoreSession()
            awaitUntil { state.loginError != null }
            assertEquals(RESTORE_NETWORK_COPY, state.loginError)
            // After a network failure the key stays saved, so a later start can restore it.
            assertEquals("sk_unreachable", DesktopSessionStore.load()?.config?.apiKey)
        }
    }

    @Test
    fun `signing out ends the server session and clears the saved one`(): Unit = DesktopSession().use { s ->
        s.signInWithEmailCode()
        val key = s.state.authConfig!!.apiKey
        assertNotNull(DesktopSessionStore.load())
        s.state.signOutFromUser()
        // These checks run without waiting, so signOutFromUser must clear the local state and the
        // saved session before it returns.
        assertNull(s.state.authConfig)
        assertNull(s.state.signedInEmail)
        assertTrue(s.state.chats.isEmpty())
        assertNull(DesktopSessionStore.load())
        // Only ending the session on the server happens later, so the key's removal from the
        // backend is awaited.
        awaitUntil { key !in s.backend.stub.state.apiKeys }
        newStart(s) { state ->
            state.restoreSession()
            // With nothing saved, restoreSession must leave loadingChats false right after the
            // call.
            assertFalse(state.loadingChats)
            assertNull(state.authConfig)
        }
    }
}
