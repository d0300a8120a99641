/*
 * Loads Flore contacts and maps each one to a DesktopContact carrying the given session id, which
 * may be null.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.fetchFloreContacts
import java.util.concurrent.CancellationException

internal fun loadFloreContacts(
    config: AuthConfig,
    floreSessionId: String?,
): List<DesktopContact>? =
    try {
        fetchFloreContacts(config).map { contact ->
            contact.toDesktopContact(floreSessionId)
        }
    } catch (error: CancellationException) {
        // Rethrown so that cancellation propagates instead of becoming null.
        throw error
    } catch (_: Exception) {
        // Any other failure gives null, unlike an empty list.
        null
    }
