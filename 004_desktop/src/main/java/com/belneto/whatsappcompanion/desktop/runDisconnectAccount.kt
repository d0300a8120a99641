/*
 * Disconnects an account session by forwarding the config and normalized id to
 * disconnectAccountSession.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig

private suspend fun runDisconnectAccount(
  config: AuthConfig,
  normalizedSessionId: String
) {
  disconnectAccountSession(config, normalizedSessionId)
}
