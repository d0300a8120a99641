/*
 * Loads and changes the account's language preferences for a DesktopChatState, running the HTTP
 * calls on the IO dispatcher and writing the results back inside the state's scope. Both functions
 * use updatingAccountPreferences as a single-request guard. Each captures sessionEpoch and
 * authConfig before launching and checks them again after every await, so a result from an older
 * session or config is dropped. A language change is applied optimistically, rolled back if the
 * write fails, and followed by a refetch of the inbox.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.SharedHttp
import com.belneto.whatsappcompanion.fetchInboxPages
import com.belneto.whatsappcompanion.fetchUserPreferences
import com.belneto.whatsappcompanion.updateUserPreferences
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun DesktopChatState.loadAccountPreferences() {
    val config = authConfig ?: return
    if (updatingAccountPreferences) return
    // If the session or config has changed by the time the request finishes, nothing is written
    // back and the busy flag stays as it is.
    val epoch = sessionEpoch
    updatingAccountPreferences = true
    scope.launch {
        try {
            val loaded = withContext(Dispatchers.IO) { fetchUserPreferences(config) }
            if (epoch != sessionEpoch || authConfig != config) return@launch
            accountPreferences = loaded
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so that a cancelled scope is not reported as a failed load.
            throw cancelled
        } catch (error: Exception) {
            if (epoch == sessionEpoch && authConfig == config) {
                status = "Account settings load failed: ${error.message ?: "Request failed"}"
            }
        } finally {
            if (epoch == sessionEpoch && authConfig == config) {
                updatingAccountPreferences = false
            }
        }
    }
}

fun DesktopChatState.setAccountLanguages(
    reading: String? = null,
    outgoing: String? = null,
    ui: String? = null,
) {
    val config = authConfig ?: return
    val previous = accountPreferences ?: return
    if (updatingAccountPreferences) return
    // A null argument keeps the current value, so calling with all arguments null does nothing.
    if (reading == null && outgoing == null && ui == null) return
    val optimistic = SharedHttp.UserPreferences(
        readingLanguage = reading ?: previous.readingLanguage,
        outgoingLanguage = outgoing ?: previous.outgoingLanguage,
        uiLanguage = ui ?: previous.uiLanguage,
    )
    // For example, if the previous reading language is "en" and the call passes reading = "en",
    // the merged value equals the previous one and no request is sent.
    if (optimistic == previous) return

    val epoch = sessionEpoch
    accountPreferences = optimistic
    updatingAccountPreferences = true
    scope.launch {
        try {
            withContext(Dispatchers.IO) {
                updateUserPreferences(config, reading, outgoing, ui)
            }
            if (epoch != sessionEpoch || authConfig != config) return@launch

            status = "Account language settings updated"
            try {
                // A failed chat refresh after a successful write only reports the
                // refresh failure. The selected chat is kept by id and cleared if it
                // is no longer in the refreshed inbox.
                val refreshed = withContext(Dispatchers.IO) {
                    // Fetches as many pages as were already loaded, so the inbox keeps its length.
                    fetchInboxPages(config, chatsPagesLoaded)
                }
                if (epoch != sessionEpoch || authConfig != config) return@launch
                // Read after the fetch, so a chat the user picked meanwhile is the one kept.
                val selectedChatId = selectedChat?.chatId
                setChats(refreshed)
                selectedChat = selectedChatId?.let { chatId ->
                    refreshed.items.firstOrNull { it.chatId == chatId }
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                if (epoch == sessionEpoch && authConfig == config) {
                    status = "Account languages saved; chat refresh failed: ${error.message ?: "Request failed"}"
                }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            if (epoch == sessionEpoch && authConfig == config) {
                // The optimistic value is undone only when the session that made it is still
                // current.
                accountPreferences = previous
                status = "Account language update failed: ${error.message ?: "Request failed"}"
            }
        } finally {
            if (epoch == sessionEpoch && authConfig == config) {
                updatingAccountPreferences = false
            }
        }
    }
}
