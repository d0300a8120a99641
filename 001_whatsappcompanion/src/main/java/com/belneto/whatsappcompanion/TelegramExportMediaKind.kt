/*
 * Media categories for an exported message, with NONE meaning it carries no media.
 */
package com.belneto.whatsappcompanion

enum class TelegramExportMediaKind {
    NONE,
    IMAGE,
    VIDEO,
    AUDIO,
    DOCUMENT,
    STICKER
}
