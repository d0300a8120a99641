/*
 * Polls a Telegram login request for a session and returns the pollTelegramLogin result unchanged.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig

private suspend fun runTelegramLoginPoll(
  config: AuthConfig,
  sessionId: String,
  requestId: String
): TelegramLoginPollResult = pollTelegramLogin(config, sessionId, requestId)
