/*
 * A fixed set of six forwarding targets, whose ordinals follow this declaration order.
 */
package com.belneto.whatsappcompanion.desktop

enum class ForwardChannelSlot {
    Whatsapp, Telegram, Wechat, Flore, Assistant, Bot
}
