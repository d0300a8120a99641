/*
 * Binds one bot to an open callback, giving a no-argument function that opens it.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AiChannelBot

internal class AiChannelBotOpenAction(
    private val onOpenBot: (AiChannelBot) -> Unit,
    private val bot: AiChannelBot,
) : () -> Unit {
    override fun invoke() = onOpenBot(bot)
}
