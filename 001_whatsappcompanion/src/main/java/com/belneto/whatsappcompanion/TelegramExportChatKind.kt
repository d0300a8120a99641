/*
 * Coarse chat kinds, where wireName is the segment used in external chat ids.
 */
package com.belneto.whatsappcompanion

enum class TelegramExportChatKind(val wireName: String) {
    USER("user"),
    CHAT("chat"),
    CHANNEL("channel")
}
