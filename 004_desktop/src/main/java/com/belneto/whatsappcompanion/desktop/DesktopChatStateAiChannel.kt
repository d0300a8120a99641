/*
 * Extension functions on DesktopChatState that manage the AI channel: loading its availability and
 * bots, creating a bot from a name, and opening a bot's chat. Each network call runs on
 * Dispatchers.IO. Before any result is written back, the code checks that sessionEpoch and
 * authConfig still match the values captured at the start, so a sign-out or session change
 * discards late results. The loadingAiChannel and creatingAiBot flags are set at the start and
 * cleared in finally blocks, under the same check.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AiChannelAvailability
import com.belneto.whatsappcompanion.AiChannelBot
import com.belneto.whatsappcompanion.AiChannelInbox
import com.belneto.whatsappcompanion.createAiChannelBot
import com.belneto.whatsappcompanion.fetchAiChannelBots
import com.belneto.whatsappcompanion.fetchAiChannelFloreChatIds
import com.belneto.whatsappcompanion.fetchChat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * AI Channel state handling for the desktop chat state: fetch the bots, join them with
 * their bot-end chat ids via AiChannelInbox, create and open bots.
 */
internal fun DesktopChatState.resetAiChannelState() {
    // Returns every AI channel field to its initial value; loadAiChannel calls this when there is
    // no auth config.
    aiChannelAvailability = AiChannelAvailability.Unknown
    aiChannelBots = emptyList()
    aiChannelBotChatIds = emptySet()
    loadingAiChannel = false
    creatingAiBot = false
    aiChannelError = null
}

internal suspend fun DesktopChatState.loadAiChannel() {
    val config = authConfig
    if (config == null) {
        resetAiChannelState()
        return
    }
    // Captured so that each await below can detect a session change and drop its result instead of
    // overwriting the newer session's state.
    val epoch = sessionEpoch
    loadingAiChannel = true
    aiChannelError = null
    try {
        val fetched = withContext(Dispatchers.IO) {
            fetchAiChannelBots(config)
        }
        if (epoch != sessionEpoch || authConfig != config) return
        aiChannelAvailability = fetched.availability
        // Only an Awake channel has bots to show; any other availability clears both the bot list
        // and the chat id set.
        if (fetched.availability != AiChannelAvailability.Awake) {
            aiChannelBots = emptyList()
            aiChannelBotChatIds = emptySet()
        } else {
            val chatIds = withContext(Dispatchers.IO) {
                // A failure here is swallowed into an empty map, so the bots are still joined and
                // shown rather than the whole load failing.
                runCatching { fetchAiChannelFloreChatIds(config) }.getOrDefault(emptyMap())
            }
            if (epoch != sessionEpoch || authConfig != config) return
            val joined = AiChannelInbox.join(fetched.drafts, chatIds)
            aiChannelBots = joined
            // Bots whose joined chatId is null are left out of this set.
            aiChannelBotChatIds = joined.mapNotNull { it.chatId }.toSet()
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a load error.
        throw e
    } catch (error: Exception) {
        if (epoch != sessionEpoch || authConfig != config) return
        aiChannelAvailability = AiChannelAvailability.Unknown
        aiChannelBots = emptyList()
        aiChannelBotChatIds = emptySet()
        aiChannelError = error.message ?: "Failed to load AI channel"
    } finally {
        // The flag is cleared only for the same session; otherwise it is left to whichever session
        // is current.
        if (epoch == sessionEpoch && authConfig == config) {
            loadingAiChannel = false
        }
    }
}

/** Creates a bot with the given name, then opens its new chat and reloads the AI Channel.
 *  An "ai_channel_disabled" error puts the channel into the asleep state instead of
 *  reporting an error. */
internal fun DesktopChatState.createAiChannelBotFromName(name: String) {
    val config = authConfig ?: return
    val trimmed = name.trim()
    // Blank names are ignored, and so is a second create while one is in flight, because
    // creatingAiBot acts as a guard.
    if (trimmed.isEmpty() || creatingAiBot) return
    val epoch = sessionEpoch
    creatingAiBot = true
    aiChannelError = null
    scope.launch {
        try {
            val created = withContext(Dispatchers.IO) {
                createAiChannelBot(config, trimmed)
            }
            if (epoch != sessionEpoch || authConfig != config) return@launch
            // Inject the bot's chat locally, then open it.
            val chat = withContext(Dispatchers.IO) {
                fetchChat(config, created.chatId)
            }
            if (epoch != sessionEpoch || authConfig != config) return@launch
            // If the chat cannot be fetched, nothing is injected or selected, but the reload below
            // still runs.
            if (chat != null) {
                // Puts the chat first and drops any older copy with the same id; for example, [A,
                // B] with a fresh B becomes [B, A].
                mutateChats { current ->
                    listOf(chat) + current.filter { it.chatId != chat.chatId }
                }
                selectedChat = chat
            }
            // The reload is awaited here, so creatingAiBot stays true until the bot list has been
            // refreshed.
            loadAiChannel()
        } catch (e: CancellationException) {
            throw e
        } catch (error: Exception) {
            if (epoch != sessionEpoch || authConfig != config) return@launch
            // Detected by a substring match on the exception message.
            if (error.message?.contains("ai_channel_disabled") == true) {
                // Channel disabled: settle into the asleep state.
                aiChannelAvailability = AiChannelAvailability.Asleep
                aiChannelBots = emptyList()
                aiChannelBotChatIds = emptySet()
            } else {
                aiChannelError = error.message ?: "Failed to create bot"
            }
        } finally {
            if (epoch == sessionEpoch && authConfig == config) {
                creatingAiBot = false
            }
        }
    }
}

/** Opens the bot's chat: prefers the already-loaded ChatSummary, otherwise fetches it. */
internal fun DesktopChatState.openAiChannelBot(bot: AiChannelBot) {
    val chatId = bot.chatId ?: return
    // A chat that is already loaded is selected directly, with no network call.
    val existing = chats.firstOrNull { it.chatId == chatId }
    if (existing != null) {
        selectedChat = existing
        return
    }
    val config = authConfig ?: return
    val epoch = sessionEpoch
    scope.launch {
        try {
            val chat = withContext(Dispatchers.IO) {
                // A null from fetchChat ends the coroutine quietly: nothing is selected and no
                // error is set.
                fetchChat(config, chatId) ?: return@withContext null
            } ?: return@launch
            if (epoch == sessionEpoch && authConfig == config) {
                mutateChats { current ->
                    listOf(chat) + current.filter { it.chatId != chat.chatId }
                }
                selectedChat = chat
            }
        } catch (e: CancellationException) {
            throw e
        } catch (error: Exception) {
            if (epoch != sessionEpoch || authConfig != config) return@launch
            aiChannelError = error.message ?: "Failed to open bot"
        }
    }
}
