package com.belneto.whatsappcompanion

/** Rules for the AI channel: its availability, which chats are AI chats, and bots with their chats. */
object AiChannelInbox {
    /** A 2xx answer means the bots are awake; a 503 (or code `asleep`) that they sleep. */
    fun availability(statusCode: Int, code: String?): AiChannelAvailability = when {
        statusCode in 200..299 -> AiChannelAvailability.Awake
        statusCode == 503 || code == "asleep" -> AiChannelAvailability.Asleep
        else -> AiChannelAvailability.Unknown
    }

    /** The built-in assistant chat: an assistant chat that is not bridged from another channel. */
    fun isFloreAiChat(isAssistant: Boolean, externalChatId: String?): Boolean =
        isAssistant && externalChatId.isNullOrBlank()

    /** A chat with no person behind it: the assistant chat or one of the bots' chats. */
    fun isFacadeChat(
        chatId: String,
        isAssistant: Boolean,
        externalChatId: String?,
        botChatIds: Set<String>,
    ): Boolean = isFloreAiChat(isAssistant, externalChatId) || chatId in botChatIds

    /** Each bot with the chat id bound to it, when there is one. */
    fun join(drafts: List<AiChannelBotDraft>, chatIds: Map<String, String>): List<AiChannelBot> =
        drafts.map { AiChannelBot(it.id, it.name, it.persona, chatIds[it.id]) }
}
