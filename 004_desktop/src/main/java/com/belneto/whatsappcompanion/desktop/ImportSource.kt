/*
 * The four sources an import can name; fcaSourceOf throws for WECHAT instead of mapping it.
 */
package com.belneto.whatsappcompanion.desktop

enum class ImportSource { WHATSAPP, TELEGRAM, WECHAT, FLORE }
