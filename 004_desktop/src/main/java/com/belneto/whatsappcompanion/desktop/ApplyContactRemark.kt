/*
 * Sends a contact remark to one of two update calls, picked by isFlore. The Flore path is keyed by
 * the peer user id, and the other path by the chat's chatId. normalizedRemark, possibly null, is
 * passed on as is.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.updateContactRemark
import com.belneto.whatsappcompanion.updateFloreContactRemark

internal fun applyContactRemark(
    isFlore: Boolean,
    config: AuthConfig,
    florePeerUserId: String?,
    normalizedRemark: String?,
    chat: ChatSummary,
) {
    if (isFlore) {
        updateFloreContactRemark(
            config,
            florePeerUserId ?: error("Flore contact is missing"),
            normalizedRemark,
        )
    } else {
        updateContactRemark(
            config = config,
            chatId = chat.chatId,
            remark = normalizedRemark,
        )
    }
}
