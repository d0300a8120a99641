package com.belneto.whatsappcompanion.desktop

/**
 * The bot name is forwarded exactly as given, with no trimming or checks here.
 */
internal class CreateAiChannelBotFromNameCallback(
    private val state: DesktopChatState,
) : (String) -> Unit {
    override fun invoke(botName: String) = state.createAiChannelBotFromName(botName)
}
