package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.snapshotFlow

/**
 * Closes the viewer when the selected chat, the session epoch or the
 * chat-content generation changes from the values it was opened under.
 */
internal suspend fun watchOpenedMediaKey(
    chatState: DesktopChatState,
    openedKey: Triple<String?, Int, Int>,
) {
    // snapshotFlow emits the current triple first. It equals openedKey unless state moved before
    // collection began. The collect does not end on its own, so the caller must cancel it.
    snapshotFlow { Triple(chatState.selectedChat?.chatId, chatState.sessionEpoch, chatState.chatContentGeneration) }
        .collect(OpenedMediaKeyCollector(chatState, openedKey))
}
