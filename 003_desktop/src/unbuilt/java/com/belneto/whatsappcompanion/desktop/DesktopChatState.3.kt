/*
 * Holds the desktop chat screen's state: login progress, chat and message loading flags, account
 * settings and sessions, staging adoption, and Telegram and WhatsApp login. Properties delegated
 * to mutableStateOf are Compose snapshot state, so assigning them recomposes whatever reads them.
 * The plain internal vars are not observed by Compose, so changing them alone never updates the
 * UI.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belneto.whatsappcompanion.AccountSession
import com.belneto.whatsappcompanion.AdoptStagingResult
import com.belneto.whatsappcompanion.SharedHttp
import kotlinx.coroutines.Job

internal class DesktopChatState {
    var status: String by mutableStateOf("")
    var loginWaitingForBrowser: Boolean by mutableStateOf(false)
    var loginWaitStartedAtMillis: Long by mutableStateOf(0L)
    var loginError: String? by mutableStateOf(null)
    var emailOtpSent: Boolean by mutableStateOf(false)

    internal var googleBrowserSession: GoogleAuthBrowserSession? = null
    internal var loginRetry: (() -> Unit)? = null
    var qrLogin: DesktopQrLoginUi? by mutableStateOf(null)
    /**
     * Plain counter starting at 0; its changes trigger no recomposition.
     */
    internal var qrLoginEpoch = 0
    var loadingChats: Boolean by mutableStateOf(false)
    var loadingMoreChats: Boolean by mutableStateOf(false)
    var loadingMessages: Boolean by mutableStateOf(false)
    var updatingChatPreferences: Boolean by mutableStateOf(false)
    var accountPreferences: SharedHttp.UserPreferences? by mutableStateOf(null)
    var updatingAccountPreferences: Boolean by mutableStateOf(false)
    var accountSettingsVisible: Boolean by mutableStateOf(false)
    var accountSessions: List<AccountSession> by mutableStateOf(emptyList())
    var loadingAccountSessions: Boolean by mutableStateOf(false)
    var accountSessionsError: String? by mutableStateOf(null)
    /**
     * Read-only sets, so any change means assigning a new set, and only that assignment is seen by
     * Compose. Several account IDs can be in a set at once.
     */
    var disconnectingAccountIds: Set<String> by mutableStateOf(emptySet())
    var deletingHistoryAccountIds: Set<String> by mutableStateOf(emptySet())
    var sessionsWithStaging: Set<String> by mutableStateOf(emptySet())
    var adoptStagingResult: AdoptStagingResult? by mutableStateOf(null)
    var adoptStagingError: String? by mutableStateOf(null)
    var adoptStagingBusy: Boolean by mutableStateOf(false)
    /**
     * Plain counter starting at 0, outside snapshot state.
     */
    internal var stagingPresenceRequestId = 0
    var telegramLoginSessionId: String? by mutableStateOf(null)
    /**
     * Starts at PHONE; the session ID above stays null until assigned.
     */
    var telegramLoginStep: TelegramLoginStep by mutableStateOf(TelegramLoginStep.PHONE)
    var telegramLoginBusy: Boolean by mutableStateOf(false)
    var telegramLoginError: String? by mutableStateOf(null)
    internal var telegramLoginPhoneNumber: String? = null
    internal var telegramLoginPhoneCodeHash: String? = null
    internal var telegramLoginRequestId = 0
    /**
     * Holds a coroutine Job; null while none is stored.
     */
    internal var telegramLoginJob: Job? = null
    /**
     * Declared val, so the same flow instance lasts as long as this state.
     */
    val whatsappPairingFlow: WhatsAppPairingFlow = WhatsAppPairingFlow()
    var whatsappPairingSessionId: String? by mutableStateOf(null)
}
