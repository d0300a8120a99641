/*
 * Sends one Telegram login step for a session and returns the String that requestTelegramLogin
 * gives back.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig

private suspend fun runTelegramLoginRequest(
  config: AuthConfig,
  sessionId: String,
  step: TelegramLoginStep,
  normalizedPhone: String,
  state: DesktopChatState,
  normalizedCode: String,
  normalizedPassword: String
): String = requestTelegramLogin(
  config,
  sessionId,
  step,
  normalizedPhone,
  state.telegramLoginPhoneCodeHash,
  normalizedCode,
  normalizedPassword
)
