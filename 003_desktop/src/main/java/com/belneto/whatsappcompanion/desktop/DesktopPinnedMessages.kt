/*
 * Builds the pinned-message strip for the desktop chat view. It shows a banner for the first
 * pinned message, a notice card when a jump to a pinned message ended without its surrounding
 * history, and a dialog window listing every pinned message. Every label comes from a per-language
 * string set picked by desktopPinnedMessageStrings. The composables read pinned messages, counts,
 * permissions and jump state from DesktopChatState, and hand opens, unpins and retries back to it.
 * Separate helpers derive the group id from the chat's external id, decide who may pin or unpin,
 * and build the one-line "sender - content" summary the banner, card and dialog share.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState

import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.FloreGroupPinAccess
import com.belneto.whatsappcompanion.resolveUiLanguageCode

/**
 * Set of all visible texts for one UI language; the three lambda fields take the actor, the
 * summary or the count and return the whole sentence, so each language places those values itself.
 */
internal data class DesktopPinnedMessageStrings(
    val pinnedMessage: String,
    val pinnedMessages: String,
    val pinMessage: String,
    val unpin: String,
    val close: String,
    val you: String,
    val unknownSender: String,
    val genericMessage: String,
    val systemMessage: String,
    val image: String,
    val video: String,
    val voice: String,
    val document: String,
    val incompleteHistory: String,
    val historyReachedBeginning: String,
    val historyLoadFailed: String,
    val historySearchLimitReached: String,
    val historyCursorDidNotAdvance: String,
    val retry: String,
    val pinnedBy: (actor: String, summary: String) -> String,
    val unpinnedBy: (actor: String, summary: String) -> String,
    val pinnedCount: (count: Int) -> String
)

/**
 * Default English set, returned for "ta" and for any code that desktopPinnedMessageStrings does
 * not match.
 */
private val desktopPinnedEnglish = DesktopPinnedMessageStrings(
    pinnedMessage = "Pinned message",
    pinnedMessages = "Pinned messages",
    pinMessage = "Pin message",
    unpin = "Unpin",
    close = "Close",
    you = "You",
    unknownSender = "Unknown sender",
    genericMessage = "Message",
    systemMessage = "System message",
    image = "Image",
    video = "Video",
    voice = "Voice message",
    document = "Document",
    incompleteHistory = "Incomplete message history",
    historyReachedBeginning = "This pinned message is not in the available history. Its surrounding history may be incomplete.",
    historyLoadFailed = "History could not be loaded. This pinned message is shown without its surrounding history.",
    historySearchLimitReached = "This pinned message is beyond the 50-page search limit. Its surrounding history is incomplete.",
    historyCursorDidNotAdvance = "History loading stopped because paging did not advance. This pinned message is shown without its surrounding history.",
    retry = "Retry",
    pinnedBy = { actor, summary -> "$actor pinned $summary" },
    unpinnedBy = { actor, summary -> "$actor unpinned $summary" },
    pinnedCount = { count -> "$count pinned" }
)

/**
 * A null language is passed to resolveUiLanguageCode as an empty string; the returned code is
 * matched exactly, and only "zh" and "ms" get their own sets, built anew on every call.
 */
internal fun desktopPinnedMessageStrings(uiLanguage: String?): DesktopPinnedMessageStrings =
    when (resolveUiLanguageCode(uiLanguage ?: "")) {
        "zh" -> DesktopPinnedMessageStrings(
            pinnedMessage = "置顶消息",
            pinnedMessages = "全部置顶消息",
            pinMessage = "置顶消息",
            unpin = "取消置顶",
            close = "关闭",
            you = "你",
            unknownSender = "未知发送者",
            genericMessage = "消息",
            systemMessage = "系统消息",
            image = "图片",
            video = "视频",
            voice = "语音消息",
            document = "文件",
            incompleteHistory = "消息记录不完整",
            historyReachedBeginning = "可用记录中没有这条置顶消息，它周围的记录可能不完整。",
            historyLoadFailed = "无法加载消息记录。已单独显示这条置顶消息，但没有它周围的记录。",
            historySearchLimitReached = "这条置顶消息超出 50 页搜索上限，它周围的记录不完整。",
            historyCursorDidNotAdvance = "分页未继续前进，消息记录加载已停止。已单独显示这条置顶消息。",
            retry = "重试",
            pinnedBy = { actor, summary -> "$actor 置顶了$summary" },
            unpinnedBy = { actor, summary -> "$actor 取消置顶了$summary" },
            pinnedCount = { count -> "共 $count 条置顶" }
        )
        "ms" -> DesktopPinnedMessageStrings(
            pinnedMessage = "Mesej disemat",
            pinnedMessages = "Mesej disemat",
            pinMessage = "Semat mesej",
            unpin = "Nyahsemat",
            close = "Tutup",
            you = "Anda",
            unknownSender = "Pengirim tidak diketahui",
            genericMessage = "Mesej",
            systemMessage = "Mesej sistem",
            image = "Imej",
            video = "Video",
            voice = "Mesej suara",
            document = "Dokumen",
            incompleteHistory = "Sejarah mesej tidak lengkap",
            historyReachedBeginning = "Mesej disemat ini tiada dalam sejarah yang tersedia. Sejarah di sekelilingnya mungkin tidak lengkap.",
            historyLoadFailed = "Sejarah tidak dapat dimuatkan. Mesej disemat ini dipaparkan tanpa sejarah di sekelilingnya.",
            historySearchLimitReached = "Mesej disemat ini melebihi had carian 50 halaman. Sejarah di sekelilingnya tidak lengkap.",
            historyCursorDidNotAdvance = "Pemuatan sejarah berhenti kerana penomboran halaman tidak bergerak. Mesej disemat ini dipaparkan tanpa sejarah di sekelilingnya.",
            retry = "Cuba lagi",
            pinnedBy = { actor, summary -> "$actor menyemat $summary" },
            unpinnedBy = { actor, summary -> "$actor menyahsemat $summary" },
            pinnedCount = { count -> "$count disemat" }
        )
        "ta" -> desktopPinnedEnglish
        else -> desktopPinnedEnglish
    }

/**
 * Marker at the start of externalChatId that identifies a group whose pins are managed through
 * group pin access.
 */
private const val FLORE_GROUP_PREFIX = "flore:group:"

/**
 * Returns the group id only when the external id starts with the prefix, case-sensitive, and
 * leaves a non-blank remainder after trimming; for example "flore:group: g42 " gives "g42", while
 * "flore:group:   ", another prefix or a null chat gives null.
 */
internal fun floreGroupIdForPins(chat: ChatSummary?): String? =
    chat
        ?.externalChatId
        ?.takeIf { externalChatId -> externalChatId.startsWith(FLORE_GROUP_PREFIX) }
        ?.removePrefix(FLORE_GROUP_PREFIX)
        ?.trim()
        ?.takeIf { floreGroupId -> floreGroupId.isNotBlank() }

/**
 * With a null access both comparisons are false, so the result is false; otherwise a role of
 * exactly "superadmin" or an explicit true canPinMessages grants the right.
 */
internal fun canManageDesktopFlorePins(access: FloreGroupPinAccess?): Boolean =
    access?.role == "superadmin" || access?.canPinMessages == true

/**
 * System messages and read-only messages never get the action; in a group the permission alone
 * decides, and elsewhere only inbound messages qualify, so an outbound message in a non-group chat
 * yields false.
 */
internal fun shouldShowDesktopPinAction(
    isFloreGroup: Boolean,
    canManageFlorePins: Boolean,
    message: ChatMessage
): Boolean =
    message.messageType != "system" &&
        !message.readOnly &&
        (if (isFloreGroup) canManageFlorePins else !message.isOutbound)

internal fun desktopPinnedMessageSummary(
    message: ChatMessage,
    uiLanguage: String?,
    currentUserId: String?
): String {
    // The string set is rebuilt from uiLanguage on every call, so callers only need to pass the
    // language code.
    val strings = desktopPinnedMessageStrings(uiLanguage)
    // A trimmed, non-blank sender name wins; without one, outbound messages show the "you" label
    // and inbound ones the unknown-sender label.
    val sender = message.senderName?.trim()?.takeIf { value -> value.isNotBlank() }
        ?: if (message.isOutbound) strings.you else strings.unknownSender
    // The media type, when media is present, overrides messageType, and the lowercase makes
    // matching case-insensitive; a message with messageType "text" and media type "IMAGE" is
    // summarised as an image.
    val type = (message.media?.type ?: message.messageType).lowercase()
    // Stickers share the image label, "voice" and "audio" share the voice label, and "file" and
    // "document" share the document label; unknown types get the generic label.
    val messageText = when (type) {
        "system" -> desktopSystemMessageText(message, uiLanguage, currentUserId)
            ?: strings.systemMessage
        "image" -> strings.image
        "sticker" -> strings.image
        "video" -> strings.video
        "voice", "audio" -> strings.voice
        "file", "document" -> strings.document
        "text" -> message.translatedText()?.trim()?.takeIf { value -> value.isNotBlank() }
            ?: message.originalText?.trim()?.takeIf { value -> value.isNotBlank() }
            ?: strings.genericMessage
        else -> strings.genericMessage
    }
    // Sender and content are joined with " - ", for example "Alice - Image" or "You - See you at
    // 5".
    return "$sender - $messageText"
}

/**
 * Maps each history stop reason to its sentence in the chosen language; since the when is an
 * expression over the enum, a new reason cannot compile until it gets a branch here.
 */
internal fun desktopPinnedJumpHistoryMessage(
    reason: PinnedJumpHistoryStopReason,
    uiLanguage: String?
): String {
    val strings = desktopPinnedMessageStrings(uiLanguage)
    return when (reason) {
        PinnedJumpHistoryStopReason.ReachedBeginning -> strings.historyReachedBeginning
        PinnedJumpHistoryStopReason.LoadFailed -> strings.historyLoadFailed
        PinnedJumpHistoryStopReason.SearchLimitReached -> strings.historySearchLimitReached
        PinnedJumpHistoryStopReason.CursorDidNotAdvance -> strings.historyCursorDidNotAdvance
    }
}

/**
 * Above the open conversation: the newest pinned message with the pin count, the notice of a jump
 * that found no surrounding history, and the list of all pinned messages. Opening a pinned message
 * jumps to it ([openPinnedMessage], older pages loaded as needed); once it is loaded the list
 * scrolls to it and highlights it.
 */
@Composable
internal fun DesktopConversationPinnedMessages(
    state: DesktopChatState,
    uiLanguage: String?,
    listState: LazyListState,
    highlightedMessageId: MutableState<String?>,
) {
    // Without a selected chat nothing is shown at all, not even a pending notice.
    val chat = state.selectedChat ?: return
    // Keying remember on chatId closes the list dialog whenever another chat is selected.
    var showingList by remember(chat.chatId) { mutableStateOf(false) }
    // Runs again only when pinnedJumpRequest changes; if the target is not yet in state.messages
    // the index is -1 and nothing scrolls or highlights for that run.
    LaunchedEffect(state.pinnedJumpRequest) {
        val targetId = state.pinnedJumpMessageId ?: return@LaunchedEffect
        // The position in state.messages is used directly as the lazy list item index, so the
        // list's items must follow that order one to one.
        val index = state.messages.indexOfFirst { it.messageId == targetId }
        if (index >= 0) {
            listState.scrollToItem(index)
            highlightedMessageId.value = targetId
        }
    }
    // The banner shows only the first entry of pinnedMessages, while the count passed with it may
    // differ from the list size.
    state.pinnedMessages.firstOrNull()?.let { newest ->
        DesktopPinnedMessageBanner(
            message = newest,
            count = state.pinnedMessageCount,
            uiLanguage = uiLanguage,
            currentUserId = null,
            canUnpin = shouldShowDesktopPinAction(
                isFloreGroup = floreGroupIdForPins(chat) != null,
                canManageFlorePins = canManageDesktopFlorePins(state.floreGroupPinAccess),
                message = newest,
            ) && newest.messageId !in state.updatingMessagePinIds,
            onOpenMessage = { state.openPinnedMessage(newest) },
            onOpenList = { showingList = true },
            onUnpin = { state.toggleMessagePinned(newest) },
        )
    }
    // Retry reopens the same target message, so the jump and its history loading start over.
    state.pinnedJumpHistoryNotice?.let { notice ->
        DesktopPinnedJumpHistoryNoticeCard(
            notice = notice,
            uiLanguage = uiLanguage,
            currentUserId = null,
            onRetry = { state.openPinnedMessage(notice.target) },
        )
    }
    // Picking an entry closes the dialog before starting the jump, so the list is not left open
    // over the scrolled conversation.
    if (showingList) {
        DesktopPinnedMessagesDialog(
            messages = state.pinnedMessages,
            count = state.pinnedMessageCount,
            uiLanguage = uiLanguage,
            currentUserId = null,
            onDismiss = { showingList = false },
            onSelect = { message ->
                showingList = false
                state.openPinnedMessage(message)
            },
        )
    }
}

@Composable
internal fun DesktopPinnedMessageBanner(
    message: ChatMessage,
    count: Int,
    uiLanguage: String?,
    currentUserId: String?,
    canUnpin: Boolean,
    onOpenMessage: () -> Unit,
    onOpenList: () -> Unit,
    onUnpin: () -> Unit
) {
    // Labels follow uiLanguage; the summary itself is rebuilt from the message on each
    // recomposition.
    val strings = desktopPinnedMessageStrings(uiLanguage)
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.11f)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The weighted column takes all the width the buttons leave, and clicking anywhere on
            // it opens the pinned message.
            Column(modifier = Modifier.weight(1f).clickable(onClick = onOpenMessage)) {
                Text(
                    text = strings.pinnedMessage,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium
                )
                // Long summaries are cut to one line with an ellipsis so the banner height stays
                // fixed.
                Text(
                    text = desktopPinnedMessageSummary(message, uiLanguage, currentUserId),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The count button opens the full list rather than changing any pin.
            TextButton(onClick = onOpenList) { Text(strings.pinnedCount(count)) }
            // The unpin button is left out completely when the caller passes false, so no disabled
            // button appears.
            if (canUnpin) TextButton(onClick = onUnpin) { Text(strings.unpin) }
        }
    }
}

@Composable
internal fun DesktopPinnedJumpHistoryNoticeCard(
    notice: PinnedJumpHistoryNotice,
    uiLanguage: String?,
    currentUserId: String?,
    onRetry: (() -> Unit)?
) {
    // The card has three parts: a fixed heading, the target's summary, and a reason sentence from
    // desktopPinnedJumpHistoryMessage.
    val strings = desktopPinnedMessageStrings(uiLanguage)
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.tertiaryContainer
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                text = strings.incompleteHistory,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium
            )
            Text(
                text = desktopPinnedMessageSummary(notice.target, uiLanguage, currentUserId),
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                text = desktopPinnedJumpHistoryMessage(notice.reason, uiLanguage),
                style = MaterialTheme.typography.bodySmall
            )
            // Retry appears only after a load failure, and only when a callback is given; the
            // other stop reasons show just their message.
            if (notice.reason == PinnedJumpHistoryStopReason.LoadFailed && onRetry != null) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    TextButton(onClick = onRetry) { Text(strings.retry) }
                }
            }
        }
    }
}

@Composable
internal fun DesktopPinnedMessagesDialog(
    messages: List<ChatMessage>,
    count: Int,
    uiLanguage: String?,
    currentUserId: String?,
    onDismiss: () -> Unit,
    onSelect: (ChatMessage) -> Unit
) {
    val strings = desktopPinnedMessageStrings(uiLanguage)
    // Opens a separate 520 by 520 dp window; closing it through the window frame calls onDismiss,
    // the same as the Close button.
    DialogWindow(
        onCloseRequest = onDismiss,
        state = rememberDialogState(width = 520.dp, height = 520.dp),
        title = strings.pinnedMessages
    ) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(strings.pinnedMessages, style = MaterialTheme.typography.titleMedium)
                    // The weighted empty box pushes the count label to the right edge of the
                    // header row.
                    Box(Modifier.weight(1f))
                    Text(
                        strings.pinnedCount(count),
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                // The weight lets the list fill the space between header and Close button and
                // scroll inside it.
                LazyColumn(modifier = Modifier.weight(1f)) {
                    // Items are keyed by messageId, so each pinned message must appear only once
                    // in messages; Compose rejects duplicate keys in a lazy list.
                    items(messages, key = { it.messageId }) { message ->
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onSelect(message) }
                                .padding(vertical = 10.dp)
                        ) {
                            // The header line checks only for a blank name and shows it untrimmed,
                            // unlike the summary below, which trims it and uses "you" for outbound
                            // messages.
                            Text(
                                text = message.senderName?.takeIf { it.isNotBlank() }
                                    ?: desktopPinnedMessageStrings(uiLanguage).unknownSender,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // The summary repeats the sender before the content and may wrap to
                            // two lines here, unlike the single line in the banner.
                            Text(
                                text = desktopPinnedMessageSummary(message, uiLanguage, currentUserId),
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                        // A thin divider follows every entry, the last one included.
                        HorizontalDivider(thickness = 0.5.dp)
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // Closes the dialog through the same onDismiss as the window's close request.
                    TextButton(onClick = onDismiss) { Text(strings.close) }
                }
            }
        }
    }
}
