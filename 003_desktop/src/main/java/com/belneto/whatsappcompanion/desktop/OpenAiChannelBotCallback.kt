/*
 * Hands the selected AiChannelBot, unchanged, to the shared state's openAiChannelBot as a
 * one-argument callback.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AiChannelBot

internal class OpenAiChannelBotCallback(
    private val state: DesktopChatState,
) : (AiChannelBot) -> Unit {
    override fun invoke(bot: AiChannelBot) = state.openAiChannelBot(bot)
}
