/*
 * Renders the sign-in screen from DesktopChatState and hands each action either to a state method
 * (Google browser sign-in, QR refresh, retry) or to one of the caller's callbacks (ID and
 * password, emailed code, backend address and key). Typed input lives in remembered local state,
 * and only trimmed values leave the screen, except the password. While the state waits for the
 * browser, a one-second clock keeps ticking so the screen can decide when to show the timeout
 * hint. The developer fields appear as desktopDevFieldsVisible decides, from the packaging, the
 * environment and a tap counter on the brand text.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * The sign-in screen: Google in the browser, ID and password, an emailed code, QR sign-in when the
 * state has one, and (in development runs, with FLORE_DESKTOP_DEV=1, or after five taps on the
 * brand) the backend address and key typed by hand, applied with "Load".
 */
@Composable
internal fun DesktopLoginScreen(
    state: DesktopChatState,
    baseUrl: String,
    onBaseUrlChange: (String) -> Unit,
    apiKey: String,
    onApiKeyChange: (String) -> Unit,
    onFloreIdSignIn: (String, String) -> Unit,
    emailStep: Boolean,
    emailLoading: Boolean,
    emailError: String?,
    onRequestEmailCode: (String) -> Unit,
    onEmailOtpSignIn: (String, String) -> Unit,
    error: String?,
) {
    // The language is "auto" while no account preferences are loaded.
    val copy = desktopLoginCopy(state.accountPreferences?.uiLanguage ?: "auto")
    var floreId by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var otpCode by remember { mutableStateOf("") }
    // Keyed on baseUrl, so a new value from the caller replaces whatever was typed; edits stay
    // local until "Load" is pressed, and the API key below works the same way.
    var typedBaseUrl by remember(baseUrl) { mutableStateOf(baseUrl) }
    var typedApiKey by remember(apiKey) { mutableStateOf(apiKey) }
    // The tap count paired with the time of the last tap; registerDevDoorTap reads both on each
    // tap.
    var devTaps by remember { mutableStateOf(0 to 0L) }
    var devUnlocked by remember { mutableStateOf(false) }
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Keyed on the waiting flag, so the tick starts when a browser wait begins and is cancelled
    // when it ends; outside a wait, now is not refreshed, and only the timeout hint reads it.
    LaunchedEffect(state.loginWaitingForBrowser) {
        while (state.loginWaitingForBrowser) {
            now = System.currentTimeMillis()
            delay(1_000)
        }
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.padding(32.dp).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                copy.brand,
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.clickable {
                    // The previous count and time go in; the returned count is stored with a fresh
                    // clock reading.
                    val (count, unlocked) = registerDevDoorTap(devTaps.first, devTaps.second, System.currentTimeMillis())
                    devTaps = count to System.currentTimeMillis()
                    // Once unlocked, the developer fields stay visible for as long as this screen
                    // keeps its state; nothing here sets the flag back to false.
                    if (unlocked) devUnlocked = true
                },
            )
            Text(copy.tagline, style = MaterialTheme.typography.bodyMedium)
            if (desktopStartupView(state.loadingChats, state.signedInEmail, state.authConfig) == DesktopStartupView.Restoring) {
                Text(copy.restoringSession)
            }

            if (state.loginWaitingForBrowser) {
                Text(copy.waitingForBrowser)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { state.reopenGoogleSignInBrowser() }) { Text(copy.reopenBrowser) }
                    TextButton(onClick = { state.cancelGoogleSignIn() }) { Text(copy.cancelReturn) }
                }
                // A missing start time is passed as 0 to browserWaitTimeoutVisible.
                if (browserWaitTimeoutVisible(state.loginWaitStartedAtMillis ?: 0L, now)) {
                    Text(copy.browserTimeoutHint, style = MaterialTheme.typography.bodySmall)
                }
            } else {
                // Disabled while an emailed-code request is loading, like every sign-in button
                // below.
                Button(onClick = { state.signInWithGoogle() }, enabled = !emailLoading) { Text(copy.googleSignIn) }
            }

            (error ?: emailError)?.let { message ->
                Text(message, color = MaterialTheme.colorScheme.error)
                // The retry button appears only when the state keeps a login to retry; error takes
                // precedence over emailError, so at most one message shows.
                if (state.loginRetry != null) {
                    TextButton(onClick = { state.retryLastLogin() }) { Text(copy.retry) }
                }
            }

            HorizontalDivider(Modifier.width(360.dp))
            OutlinedTextField(floreId, { floreId = it }, label = { Text(copy.floreId) }, singleLine = true)
            OutlinedTextField(
                password,
                { password = it },
                label = { Text(copy.password) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
            // The ID is trimmed and must not be blank; the password is sent exactly as typed and
            // only needs to be non-empty.
            Button(
                onClick = { onFloreIdSignIn(floreId.trim(), password) },
                enabled = !emailLoading && floreId.isNotBlank() && password.isNotEmpty(),
            ) { Text(copy.logIn) }

            HorizontalDivider(Modifier.width(360.dp))
            OutlinedTextField(
                email,
                { email = it },
                label = { Text(copy.email) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
            // The code field appears once emailStep is true; the email stays editable, and its
            // trimmed value at the moment of submitting is sent with the code.
            OutlinedButton(
                onClick = { onRequestEmailCode(email.trim()) },
                enabled = !emailLoading && email.isNotBlank(),
            ) { Text(copy.sendLoginCode) }
            if (emailStep) {
                OutlinedTextField(otpCode, { otpCode = it }, label = { Text(copy.otpCode) }, singleLine = true)
                Button(
                    onClick = { onEmailOtpSignIn(email.trim(), otpCode.trim()) },
                    enabled = !emailLoading && otpCode.isNotBlank(),
                ) { Text(copy.logInWithEmailCode) }
            }

            // With no QR state nothing is shown; an expired code keeps its image but swaps the
            // prompt and adds a refresh button, and each failure state shows its message with the
            // same refresh action.
            when (val qr = state.qrLogin) {
                null -> Unit
                DesktopQrLoginUi.Loading -> Text(copy.qrLoading)
                is DesktopQrLoginUi.Code -> {
                    HorizontalDivider(Modifier.width(360.dp))
                    Text(if (qr.expired) copy.qrExpired else copy.scanPrompt)
                    QrCodeImage(qr.matrix, 200.dp, contentDescription = copy.scanPrompt)
                    if (qr.expired) OutlinedButton(onClick = { state.refreshQrLogin() }) { Text(copy.qrRefresh) }
                }
                DesktopQrLoginUi.Denied -> QrRefreshRow(copy.qrDenied, copy.qrRefresh) { state.refreshQrLogin() }
                DesktopQrLoginUi.UsedElsewhere -> QrRefreshRow(copy.qrUsedElsewhere, copy.qrRefresh) { state.refreshQrLogin() }
                is DesktopQrLoginUi.Error -> QrRefreshRow(qr.message, copy.qrRefresh) { state.refreshQrLogin() }
            }

            // Applying hands both trimmed values to the caller, and the keyed fields above then
            // take on whatever values it passes back.
            if (desktopDevFieldsVisible(isDesktopPackagedDistribution(), desktopDevEnvEnabled(), devUnlocked)) {
                HorizontalDivider(Modifier.width(360.dp))
                OutlinedTextField(typedBaseUrl, { typedBaseUrl = it }, label = { Text(copy.baseUrl) }, singleLine = true)
                OutlinedTextField(typedApiKey, { typedApiKey = it }, label = { Text(copy.apiKey) }, singleLine = true)
                OutlinedButton(onClick = {
                    onBaseUrlChange(typedBaseUrl.trim())
                    onApiKeyChange(typedApiKey.trim())
                }) { Text(copy.load) }
            }
            // Hidden while the status is blank, so it takes no space in the column.
            if (state.status.isNotBlank()) Text(state.status, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Emits its two elements straight into the caller's Column, so they stack with that column's 12 dp
 * spacing and centring rather than forming a row.
 */
@Composable
private fun QrRefreshRow(message: String, refresh: String, onRefresh: () -> Unit) {
    Text(message)
    OutlinedButton(onClick = onRefresh) { Text(refresh) }
}
