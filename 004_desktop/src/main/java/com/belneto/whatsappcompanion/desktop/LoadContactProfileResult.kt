/*
 * Fetches the contact profile by the chat's chatId alone; no other ChatSummary field is read.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.ContactProfileResult
import com.belneto.whatsappcompanion.fetchContactProfile

internal fun loadContactProfileResult(
    config: AuthConfig,
    chat: ChatSummary,
): ContactProfileResult = fetchContactProfile(config, chat.chatId)
