/*
 * Fetches the contacts of one session and maps each one to a DesktopContact with the given
 * channelType.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.fetchWhatsAppContacts
import java.util.concurrent.CancellationException

internal fun loadWhatsAppContacts(
    config: AuthConfig,
    sessionId: String,
    channelType: String,
): List<DesktopContact>? =
    try {
        fetchWhatsAppContacts(config, sessionId).map { contact ->
            contact.toDesktopContact(channelType)
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown, not turned into null.
        throw error
    } catch (_: Exception) {
        // Any other exception returns null, so callers can tell a failed load from an empty
        // contact list.
        null
    }
