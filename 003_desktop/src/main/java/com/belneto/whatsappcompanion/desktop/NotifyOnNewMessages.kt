package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import com.belneto.whatsappcompanion.contactCardListPreviewLine
import com.belneto.whatsappcompanion.isContactMessageType
import kotlinx.coroutines.yield

// Sends a tray notification for each known chat with a new incoming message while the window is inactive.
// The tray takes a notification only while it waits for one, so each send yields to it before the next.
suspend fun notifyOnNewMessages(
    state: DesktopChatState,
    isWindowActive: Boolean,
    trayState: TrayState,
    chatLastMsgSnapshot: MutableState<Map<String, String?>?>,
) {
    val current = state.chats.associate { it.chatId to it.lastMessageAt }
    // While the snapshot is null, nothing is notified and only the baseline is recorded.
    val previous = getChatLastMsgSnapshot(chatLastMsgSnapshot)
    if (previous != null && !isWindowActive) {
        for (chat in state.chats) {
            val lastMsg = chat.lastMessageAt
            // Chats missing from the previous snapshot are skipped, so a newly appearing chat
            // never notifies.
            if (!previous.containsKey(chat.chatId)) continue
            if (lastMsg == null || lastMsg == previous[chat.chatId]) continue
            // Only unmuted chats whose newest message is incoming trigger a notification.
            if (chat.lastMessageDirection != "incoming" || chat.notificationsMuted) continue
            val sender =
                chat.lastMessageSenderName?.takeIf { it.isNotBlank() } ?: chat.displayTitle()
            val preview =
                if (isContactMessageType(chat.lastMessageType)) {
                    contactCardListPreviewLine(
                        chat.lastMessagePreview,
                        state.accountPreferences?.uiLanguage ?: "",
                    )
                } else {
                    chat.lastMessagePreview?.takeIf { it.isNotBlank() }
                } ?: "New message"
            trayState.sendNotification(
                Notification(
                    title = sender,
                    message = preview,
                    type = Notification.Type.Info,
                ),
            )
            yield()
        }
    }
    // Updated even while the window is active, so messages seen then aren't notified after focus
    // is lost.
    setChatLastMsgSnapshot(chatLastMsgSnapshot, current)
}
