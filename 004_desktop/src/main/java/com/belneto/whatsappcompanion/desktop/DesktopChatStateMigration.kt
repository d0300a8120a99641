/*
 * Runs two migration flows on DesktopChatState. On the sending side, a WhatsApp one-to-one chat is
 * moved into the in-app chat by preparing the migration, refreshing its status and AI context,
 * confirming that context and dispatching the invite. On the receiving side, an invite link is
 * previewed and then claimed. Each action first checks that no request is running, then writes a
 * busyAction marker into the UI state, which blocks other actions. It then runs the network calls
 * on Dispatchers.IO inside scope. Before applying a result, it checks that the session epoch, API
 * key and chat or request id still match, so replies that arrive after sign-out or a panel change
 * are dropped. Prepare must set migrationId before refresh, confirm or dispatch do anything. Claim
 * needs a preview first. Closed sender panels are kept per source chat in
 * conversationMigrationDrafts.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthRevokedException
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.claimMigrationInvite
import com.belneto.whatsappcompanion.confirmMigrationContext
import com.belneto.whatsappcompanion.createConversationMigration
import com.belneto.whatsappcompanion.dispatchConversationMigration
import com.belneto.whatsappcompanion.fetchConversationMigrationStatus
import com.belneto.whatsappcompanion.fetchInboxPages
import com.belneto.whatsappcompanion.fetchMigrationContext
import com.belneto.whatsappcompanion.parseMigrationInviteToken
import com.belneto.whatsappcompanion.previewMigrationInvite
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Chat type is lowercased before the check, so "Group" is rejected, and channelType "WhatsApp"
 * passes. Self chats are excluded both by the isSelfChat flag and by the sentinel id.
 */
fun ChatSummary.canStartWhatsAppMigration(): Boolean {
    val isSourceChatType = chatType.lowercase() !in setOf("group", "newsletter", "broadcast")
    return channelType.equals("whatsapp", ignoreCase = true) &&
        isSourceChatType &&
        !isSelfChat &&
        chatId != "__self_chat__"
}

fun DesktopChatState.openConversationMigration() {
    val chat = selectedChat
    if (chat == null || !chat.canStartWhatsAppMigration()) {
        status = "目前只支持从 WhatsApp 单聊发起迁移。"
        return
    }
    // A stored draft is taken out of the map, so while the panel is open the only copy lives in
    // conversationMigration. Busy and error are cleared so the reopened panel accepts actions. The
    // draft keeps its clientRequestId, so a repeated prepare sends the same id.
    val draft = conversationMigrationDrafts.remove(chat.chatId)
        ?.copy(busyAction = null, errorMessage = null)
    // A fresh panel gets default texts and a new random clientRequestId.
    conversationMigration = draft ?: ConversationMigrationUiState(
        sourceChatId = chat.chatId,
        sourceTitle = chat.displayTitle(),
        inviteMessage = "我想和你换到 Flore Chat 继续聊。点开邀请后，我们会在那边无缝接上。",
        firstFloreMessage = "我过来了，我们在这里继续。",
        clientRequestId = UUID.randomUUID().toString(),
    )
}

fun DesktopChatState.closeConversationMigration() {
    val migration = conversationMigration ?: return
    // Prepared migrations, and those whose prepare request is still running, are kept. Other
    // unprepared text edits are discarded on close.
    if (migration.migrationId != null || migration.busyAction == "prepare") {
        // A prepare that was still running when the panel closed has its reply dropped, because
        // migrationRequestIsCurrent needs an open migration for this chat. So the saved draft has
        // no migrationId yet.
        conversationMigrationDrafts[migration.sourceChatId] =
            migration.copy(busyAction = null, errorMessage = null)
    }
    conversationMigration = null
}

/**
 * A null argument leaves that field unchanged, so callers pass only the field they edited. Editing
 * is locked once the migration is prepared or while any request runs, and every accepted edit
 * clears the error.
 */
fun DesktopChatState.updateConversationMigrationDraft(
    inviteMessage: String? = null,
    firstFloreMessage: String? = null,
    contextScope: String? = null,
) {
    val migration = conversationMigration ?: return
    if (migration.migrationId != null || migration.busyAction != null) return
    conversationMigration = migration.copy(
        inviteMessage = inviteMessage ?: migration.inviteMessage,
        firstFloreMessage = firstFloreMessage ?: migration.firstFloreMessage,
        contextScope = contextScope ?: migration.contextScope,
        errorMessage = null,
    )
}

fun DesktopChatState.prepareConversationMigration() {
    val config = authConfig ?: return
    val migration = conversationMigration ?: return
    if (migration.migrationId != null || migration.busyAction != null) return
    // Blank texts are rejected locally before any request. Non-blank texts are trimmed only in the
    // request, and the untrimmed text stays in state.
    if (migration.inviteMessage.isBlank() || migration.firstFloreMessage.isBlank()) {
        conversationMigration = migration.copy(errorMessage = "邀请文案和进入 Flore Chat 后的第一条消息都不能为空。")
        return
    }
    // The epoch is captured before launching so the reply can be matched to the session that
    // started it.
    val epoch = sessionEpoch
    conversationMigration = migration.copy(busyAction = "prepare", errorMessage = null)
    scope.launch {
        try {
            val created = withContext(Dispatchers.IO) {
                createConversationMigration(
                    config, migration.sourceChatId, migration.contextScope,
                    migration.inviteMessage.trim(), migration.firstFloreMessage.trim(), migration.clientRequestId,
                )
            }
            // No migrationId is passed because none exists yet, so only epoch, key and source chat
            // are compared. The update copies the current state, not the captured one.
            if (!migrationRequestIsCurrent(epoch, config.apiKey, migration.sourceChatId)) return@launch
            conversationMigration = conversationMigration?.copy(
                migrationId = created.migrationId, status = created.status,
                contextStatus = created.contextStatus, busyAction = null, errorMessage = null,
            )
            status = "迁移已准备；尚未通知对方。"
        } catch (e: Exception) {
            handleMigrationFailure(epoch, e) {
                // Prepare also checks currency before showing an error, so a failure for a closed
                // or different chat stays silent.
                if (!migrationRequestIsCurrent(epoch, config.apiKey, migration.sourceChatId)) return@handleMigrationFailure
                conversationMigration = conversationMigration?.copy(busyAction = null, errorMessage = it)
            }
        }
    }
}

fun DesktopChatState.refreshConversationMigration() {
    val config = authConfig ?: return
    val migration = conversationMigration ?: return
    val migrationId = migration.migrationId ?: return
    if (migration.busyAction != null) return
    val epoch = sessionEpoch
    conversationMigration = migration.copy(busyAction = "refresh", errorMessage = null)
    scope.launch {
        try {
            // Both fetches run one after the other in one IO block. If either throws, neither
            // result is applied.
            val (detail, context) = withContext(Dispatchers.IO) {
                fetchConversationMigrationStatus(config, migrationId) to
                    fetchMigrationContext(config, migrationId)
            }
            // Here the migrationId must match too, so a reply for an earlier migration of the same
            // chat is ignored.
            if (!migrationRequestIsCurrent(epoch, config.apiKey, migration.sourceChatId, migrationId)) return@launch
            conversationMigration = conversationMigration?.copy(
                status = detail.status, contextStatus = detail.contextStatus, sendStatus = detail.sendStatus,
                inviteStatus = detail.inviteStatus, expiresAt = detail.expiresAt, context = context,
                busyAction = null, errorMessage = null,
            )
        } catch (e: Exception) {
            handleMigrationFailure(epoch, e) {
                conversationMigration = conversationMigration?.copy(busyAction = null, errorMessage = it)
            }
        }
    }
}

fun DesktopChatState.confirmConversationMigrationContext() {
    val config = authConfig ?: return
    val migration = conversationMigration ?: return
    val migrationId = migration.migrationId ?: return
    // Confirmation needs a context capsule, which only refresh or an earlier confirm puts into
    // state.
    if (migration.busyAction != null || migration.context?.capsule == null) return
    val epoch = sessionEpoch
    conversationMigration = migration.copy(busyAction = "confirm_context", errorMessage = null)
    scope.launch {
        try {
            val context = withContext(Dispatchers.IO) {
                confirmMigrationContext(config, migrationId)
            }
            if (!migrationRequestIsCurrent(epoch, config.apiKey, migration.sourceChatId, migrationId)) return@launch
            conversationMigration = conversationMigration?.copy(
                contextStatus = context.status,
                context = context,
                busyAction = null,
                errorMessage = null,
            )
            // The returned context replaces the stored one, and its status becomes contextStatus.
            status = "AI 上下文已确认，仅你可见。"
        } catch (e: Exception) {
            handleMigrationFailure(epoch, e) {
                conversationMigration = conversationMigration?.copy(busyAction = null, errorMessage = it)
            }
        }
    }
}

fun DesktopChatState.dispatchConversationMigrationInvite() {
    val config = authConfig ?: return
    val migration = conversationMigration ?: return
    val migrationId = migration.migrationId ?: return
    // Dispatch needs only a prepared migrationId. Context confirmation is not checked here.
    if (migration.busyAction != null) return
    val epoch = sessionEpoch
    conversationMigration = migration.copy(busyAction = "dispatch", errorMessage = null)
    scope.launch {
        try {
            val dispatch = withContext(Dispatchers.IO) {
                dispatchConversationMigration(config, migrationId)
            }
            // sendStatus and expiresAt come from the dispatch reply. inviteStatus stays unchanged
            // until the next refresh.
            if (!migrationRequestIsCurrent(epoch, config.apiKey, migration.sourceChatId, migrationId)) return@launch
            conversationMigration = conversationMigration?.copy(
                status = dispatch.status,
                sendStatus = dispatch.sendStatus,
                expiresAt = dispatch.expiresAt,
                busyAction = null,
                errorMessage = null,
            )
            status = "WhatsApp 邀请已进入发送队列。"
        } catch (e: Exception) {
            handleMigrationFailure(epoch, e) {
                conversationMigration = conversationMigration?.copy(busyAction = null, errorMessage = it)
            }
        }
    }
}

/**
 * Each open replaces any earlier invite state with a new clientRequestId, so replies to requests
 * from the previous panel fail inviteRequestIsCurrent.
 */
fun DesktopChatState.openMigrationInvite() {
    migrationInvite = MigrationInviteUiState(clientRequestId = UUID.randomUUID().toString())
}

fun DesktopChatState.updateMigrationInviteInput(value: String) {
    val invite = migrationInvite ?: return
    // Input is locked while a request runs and after a successful claim.
    if (invite.busyAction != null || invite.claimedChatId != null) return
    // Changing the input drops the parsed token and preview, so claim requires a new preview.
    migrationInvite = invite.copy(input = value, token = null, preview = null, errorMessage = null)
}

fun DesktopChatState.previewMigrationInvite() {
    val config = authConfig ?: return
    val invite = migrationInvite ?: return
    if (invite.busyAction != null) return
    // parseMigrationInviteToken returns null for input it cannot read, which shows an error
    // without any request.
    val token = parseMigrationInviteToken(invite.input) ?: run {
        migrationInvite = invite.copy(errorMessage = "这不是有效的 Flore Chat 迁移邀请链接。")
        return
    }
    val epoch = sessionEpoch
    migrationInvite = invite.copy(busyAction = "preview", errorMessage = null)
    scope.launch {
        try {
            val preview = withContext(Dispatchers.IO) {
                previewMigrationInvite(config, token)
            }
            if (!inviteRequestIsCurrent(epoch, config.apiKey, invite.clientRequestId)) return@launch
            // Input is cleared on success and on failure. Only success stores the token and
            // preview that claim needs.
            migrationInvite = migrationInvite?.copy(input = "", token = token, preview = preview, busyAction = null, errorMessage = null)
        } catch (e: Exception) {
            handleMigrationFailure(epoch, e) {
                if (!inviteRequestIsCurrent(epoch, config.apiKey, invite.clientRequestId)) return@handleMigrationFailure
                migrationInvite = migrationInvite?.copy(input = "", token = null, preview = null, errorMessage = it, busyAction = null)
            }
        }
    }
}

fun DesktopChatState.claimMigrationInvite() {
    val config = authConfig ?: return
    val invite = migrationInvite ?: return
    val token = invite.token ?: return
    if (invite.preview == null || invite.busyAction != null) return
    val epoch = sessionEpoch
    migrationInvite = invite.copy(busyAction = "claim", errorMessage = null)
    scope.launch {
        try {
            // The inbox is fetched right after the claim, using chatsPagesLoaded, so the same
            // number of pages as before is reloaded.
            val (result, refreshed) = withContext(Dispatchers.IO) {
                claimMigrationInvite(config, token, invite.clientRequestId) to
                    fetchInboxPages(config, chatsPagesLoaded)
            }
            if (!inviteRequestIsCurrent(epoch, config.apiKey, invite.clientRequestId)) return@launch
            setChats(refreshed)
            // The category filter is cleared so the full inbox list is shown again.
            selectedCategoryId = null
            categoryChatIds = null
            // If the claimed chat is not in the loaded pages, the previous selection stays.
            selectedChat = refreshed.items.firstOrNull { it.chatId == result.floreChatId } ?: selectedChat
            // claimedChatId being set locks the input from further edits.
            migrationInvite = migrationInvite?.copy(
                input = "", token = null, busyAction = null, errorMessage = null,
                claimedChatId = result.floreChatId, claimedPeerName = result.peerDisplayName,
            )
            status = "已和 ${result.peerDisplayName} 在 Flore Chat 接上。"
        } catch (e: Exception) {
            handleMigrationFailure(epoch, e) {
                migrationInvite = migrationInvite?.copy(busyAction = null, errorMessage = it)
            }
        }
    }
}

/**
 * A null migrationId skips the id comparison, which prepare needs because no id exists before
 * creation. A closed panel always counts as stale.
 */
private fun DesktopChatState.migrationRequestIsCurrent(
    epoch: Int,
    apiKey: String,
    sourceChatId: String,
    migrationId: String? = null,
): Boolean {
    val current = conversationMigration ?: return false
    return epoch == sessionEpoch &&
        authConfig?.apiKey == apiKey &&
        current.sourceChatId == sourceChatId &&
        (migrationId == null || current.migrationId == migrationId)
}

/**
 * Invite replies are tied to the clientRequestId, which changes only when openMigrationInvite
 * runs.
 */
private fun DesktopChatState.inviteRequestIsCurrent(
    epoch: Int,
    apiKey: String,
    clientRequestId: String,
): Boolean = epoch == sessionEpoch &&
    authConfig?.apiKey == apiKey &&
    migrationInvite?.clientRequestId == clientRequestId

private fun DesktopChatState.handleMigrationFailure(
    epoch: Int,
    error: Exception,
    updateError: (String) -> Unit,
) {
    // A failure from an earlier session is ignored entirely.
    if (epoch != sessionEpoch) return
    // A revoked login signs out even if the panel that made the request has since closed.
    if (error is AuthRevokedException) {
        signOut("登录已失效，请重新登录。")
    } else {
        // Other errors reach the caller's update function as a user-facing message.
        updateError(migrationErrorMessage(error))
    }
}

private fun migrationErrorMessage(error: Exception): String {
    // A null exception message becomes empty, which falls through to the generic message.
    val detail = error.message.orEmpty()
    // Codes are matched as substrings of the exception message, and the first matching branch
    // wins.
    return when {
        detail.contains("migration_source_not_whatsapp_dm") -> "目前只支持 WhatsApp 单聊。"
        detail.contains("migration_source_not_found") -> "找不到这个 WhatsApp 会话，请先刷新聊天列表。"
        detail.contains("migration_already_active") -> "这个会话已有进行中的迁移邀请。"
        detail.contains("migration_context_not_ready") -> "AI 上下文还在生成，请稍后刷新。"
        detail.contains("invite_self_claim") -> "不能领取自己发出的邀请。"
        detail.contains("invite_already_claimed") -> "这个邀请已经被领取。"
        detail.contains("invite_expired") -> "这个邀请已经过期。"
        detail.contains("invite_revoked") -> "这个邀请已经撤回。"
        detail.contains("invite_not_found") -> "找不到这个邀请，请检查链接。"
        // A plain "HTTP 429" without a code maps to the same rate-limit message.
        detail.contains("migration_rate_limited") || detail.contains("HTTP 429") -> "操作太频繁，请稍后再试。"
        else -> "请求失败，请稍后重试。"
    }
}
