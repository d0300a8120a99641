/*
 * Builds the desktop UI pieces for pinned chat messages: localized strings, rules for when pinning
 * is offered, one-line message summaries, a banner, a notice for an interrupted history jump and a
 * list dialog. Each public helper looks up its strings again from the language code, so callers
 * pass only the raw `uiLanguage`. Text flows from `ChatMessage` through
 * `desktopPinnedMessageSummary`, which uses `desktopSystemMessageText` for system messages. The
 * banner, notice card and dialog are stateless. Clicks go back to the caller through their
 * callbacks.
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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

// Shared English strings, also used for languages without their own translation.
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
  pinnedEvent = { actor, summary -> "$actor pinned $summary" },
  unpinnedEvent = { actor, summary -> "$actor unpinned $summary" },
  pinnedCount = { count -> "$count pinned" }
)

/**
 * The null language is turned into an empty string before resolving. Only "ms" and "zh" have their
 * own tables. "ta" and every other resolved code share the English table.
 */
internal fun desktopPinnedMessageStrings(uiLanguage: String?): DesktopPinnedMessageStrings {
  return when (resolveUiLanguageCode(uiLanguage.orEmpty())) {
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
      pinnedEvent = { actor, summary -> "$actor menyemat $summary" },
      unpinnedEvent = { actor, summary -> "$actor menyahsemat $summary" },
      pinnedCount = { count -> "$count disemat" }
    )
    "ta" -> desktopPinnedEnglish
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
      pinnedEvent = { actor, summary -> "$actor 置顶了$summary" },
      unpinnedEvent = { actor, summary -> "$actor 取消置顶了$summary" },
      pinnedCount = { count -> "共 $count 条置顶" }
    )
    else -> desktopPinnedEnglish
  }
}

/**
 * Chats whose external id starts with this prefix count as Flore groups, and the rest of the id is
 * the group id.
 */
private const val FLORE_GROUP_CHAT_PREFIX = "flore:group:"

// Returns the Flore group id encoded in the chat's external id, or null for other chats.
internal fun floreGroupIdForPins(chat: ChatSummary?): String? =
  chat
    ?.externalChatId
    ?.takeIf { it.startsWith(FLORE_GROUP_CHAT_PREFIX) }
    ?.removePrefix(FLORE_GROUP_CHAT_PREFIX)
    ?.trim()
    ?.takeIf { it.isNotBlank() }

/**
 * A null access object means no rights. With access, the role "superadmin" grants management even
 * when `canPinMessages` is false.
 */
internal fun canManageDesktopFlorePins(access: FloreGroupPinAccess?): Boolean =
  access != null && (access.role == "superadmin" || access.canPinMessages)

/**
 * Decides whether a message shows the pin action. In a Flore group, permission is the only thing
 * that counts. In any other chat, only incoming messages qualify.
 */
internal fun shouldShowDesktopPinAction(
  isFloreGroup: Boolean,
  canManageFlorePins: Boolean,
  message: ChatMessage
): Boolean {
  // System and read-only messages are never pinnable, whatever the chat type or permissions.
  if (message.messageType == "system" || message.readOnly) return false
  return if (isFloreGroup) canManageFlorePins else !message.isOutbound
}

/**
 * Builds the "sender - content" line used by the banner and the notice card. Media gets a fixed
 * label instead of its text.
 */
internal fun desktopPinnedMessageSummary(
  message: ChatMessage,
  uiLanguage: String?,
  currentUserId: String?
): String {
  // The sender falls back to "You" for outbound messages and to the unknown-sender label
  // otherwise. A blank or whitespace-only name counts as missing.
  val strings = desktopPinnedMessageStrings(uiLanguage)
  val sender = message.senderName?.trim().orEmpty().ifBlank {
    if (message.isOutbound) strings.you else strings.unknownSender
  }
  // The media type takes precedence over the message type and is lowercased. For example,
  // messageType "text" with media type "Image" gives the image label, not the text.
  val content = when ((message.media?.type ?: message.messageType).lowercase()) {
    "system" -> desktopSystemMessageText(message, uiLanguage, currentUserId) ?: strings.systemMessage
    "text" -> message.translatedText()?.trim().orEmpty().ifBlank {
      message.originalText?.trim().orEmpty().ifBlank { strings.genericMessage }
    }
    "image", "sticker" -> strings.image
    "video" -> strings.video
    "voice", "audio" -> strings.voice
    "document", "file" -> strings.document
    else -> strings.genericMessage
  }
  // For example, an outbound message with no sender name and video media gives "You - Video".
  return "$sender - $content"
}

/**
 * The `when` has no `else`, so each stop reason maps to one string. A new enum value will not
 * compile until it is added here.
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
 * Formats pin and unpin system events from the message payload. Returns `originalText`, which may
 * be null, whenever the payload cannot be turned into a sentence. The summary then falls back to
 * the system-message label.
 */
internal fun desktopSystemMessageText(
  message: ChatMessage,
  uiLanguage: String?,
  currentUserId: String?
): String? {
  // Without a payload there is nothing to format, so the raw text is used.
  val payload = message.payloadJson ?: return message.originalText
  val strings = desktopPinnedMessageStrings(uiLanguage)
  // The actor is "You" only when a current user id is known and equals `actor_user_id`. Otherwise
  // a non-blank `actor_name` is used. If neither applies, the function returns early, before the
  // event type is even checked.
  val actor = if (currentUserId != null && payload["actor_user_id"] == currentUserId) {
    strings.you
  } else {
    payload["actor_name"]?.trim()?.takeIf { it.isNotBlank() }
  } ?: return message.originalText
  // This mirrors the type labels in `desktopPinnedMessageSummary`, but reads the type from the
  // payload. A text message uses the non-blank `message_summary` and falls back to the generic
  // label.
  val messageKind = when (payload["message_type"]?.lowercase()) {
    "text" -> payload["message_summary"]?.trim()?.takeIf { it.isNotBlank() } ?: strings.genericMessage
    "image", "sticker" -> strings.image
    "video" -> strings.video
    "voice", "audio" -> strings.voice
    "document", "file" -> strings.document
    else -> strings.genericMessage
  }
  // Only the two pin events are turned into sentences. For example, actor "You" and type "image"
  // with `message_pinned` give "You pinned Image". Any other event returns the raw text.
  return when (payload["system_event"]) {
    "message_pinned" -> strings.pinnedEvent(actor, messageKind)
    "message_unpinned" -> strings.unpinnedEvent(actor, messageKind)
    else -> message.originalText
  }
}

/**
 * Shows one pinned message with the total count. Tapping the text area calls `onOpenMessage` and
 * the count button calls `onOpenList`.
 */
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
  val strings = desktopPinnedMessageStrings(uiLanguage)
  Surface(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = 12.dp, vertical = 6.dp),
    shape = RoundedCornerShape(10.dp),
    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.11f)
  ) {
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 10.dp, vertical = 6.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
      // The weight lets the summary take all width left over by the buttons. Without it, a long
      // summary could push the count and unpin buttons out of the row.
      Column(
        modifier = Modifier
          .weight(1f)
          .clickable(onClick = onOpenMessage)
      ) {
        Text(
          text = strings.pinnedMessage,
          style = MaterialTheme.typography.labelMedium,
          fontWeight = FontWeight.SemiBold,
          color = MaterialTheme.colorScheme.primary
        )
        // The summary is limited to one line with an ellipsis, so the banner height stays fixed
        // for long messages.
        Text(
          text = desktopPinnedMessageSummary(message, uiLanguage, currentUserId),
          style = MaterialTheme.typography.bodySmall,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis
        )
      }
      TextButton(onClick = onOpenList) {
        Text(strings.pinnedCount(count))
      }
      // The unpin button is left out of the layout completely, not just disabled, when the caller
      // has no unpin right.
      if (canUnpin) {
        TextButton(onClick = onUnpin) {
          Text(strings.unpin)
        }
      }
    }
  }
}

/**
 * Tells the user that jumping to a pinned message could not load the history around it. It shows
 * the target summary and the reason-specific explanation.
 */
@Composable
internal fun DesktopPinnedJumpHistoryNoticeCard(
  notice: PinnedJumpHistoryNotice,
  uiLanguage: String?,
  currentUserId: String?,
  onRetry: (() -> Unit)?
) {
  val strings = desktopPinnedMessageStrings(uiLanguage)
  Surface(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = 12.dp, vertical = 6.dp),
    shape = RoundedCornerShape(10.dp),
    color = MaterialTheme.colorScheme.tertiaryContainer
  ) {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 12.dp, vertical = 10.dp),
      verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
      Text(
        text = strings.incompleteHistory,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold
      )
      Text(
        text = desktopPinnedMessageSummary(notice.target, uiLanguage, currentUserId),
        style = MaterialTheme.typography.bodyMedium,
        fontWeight = FontWeight.Medium
      )
      Text(
        text = desktopPinnedJumpHistoryMessage(notice.reason, uiLanguage),
        style = MaterialTheme.typography.bodySmall
      )
      // Retry is offered only for load failures and only when the caller supplies a handler. Every
      // other stop reason shows no button.
      if (notice.reason == PinnedJumpHistoryStopReason.LoadFailed && onRetry != null) {
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.End,
          verticalAlignment = Alignment.Top
        ) {
          TextButton(onClick = onRetry) {
            Text(strings.retry)
          }
        }
      }
    }
  }
}

/**
 * Lists pinned messages in a separate window. `count` is shown as given and is not derived from
 * `messages.size`. Selecting an item calls `onSelect` with that message.
 */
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
  // Closing the window and pressing the close button both call `onDismiss`. The caller must stop
  // composing the dialog to actually hide it.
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
          Text(
            text = strings.pinnedMessages,
            style = MaterialTheme.typography.titleMedium
          )
          // This weighted empty box pushes the count label to the right edge of the header row.
          Box(modifier = Modifier.weight(1f))
          Text(
            text = strings.pinnedCount(count),
            style = MaterialTheme.typography.labelMedium
          )
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        // The weight keeps the list inside the leftover height, so the close row below stays
        // visible however many items there are.
        LazyColumn(modifier = Modifier.weight(1f)) {
          // Items are keyed by `messageId`. Compose lazy lists require unique keys and fail on
          // duplicates, so the list must not repeat a message id.
          items(messages, key = { it.messageId }) { message ->
            DesktopPinnedMessageItem(
              message = message,
              uiLanguage = uiLanguage,
              currentUserId = currentUserId,
              onSelect = onSelect
            )
          }
        }
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.End
        ) {
          TextButton(onClick = onDismiss) {
            Text(strings.close)
          }
        }
      }
    }
  }
}
