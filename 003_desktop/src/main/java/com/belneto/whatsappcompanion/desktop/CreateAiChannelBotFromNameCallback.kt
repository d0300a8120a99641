package com.belneto.whatsappcompanion.desktop

/**
 * The channel name is forwarded exactly as given, with no trimming or checks here.
 */
internal class CreateAiChannelBotFromNameCallback(
    private val state: DesktopChatState,
) : (String) -> Unit {
    override fun invoke(channelName: String) = state.createAiChannelBotFromName(channelName)
}
