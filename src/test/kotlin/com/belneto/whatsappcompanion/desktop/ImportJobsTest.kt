/*
 * Drives DesktopChatState against a StubBackend seeded with three users and checks five jobs end
 * to end: staging waiting WhatsApp history into an account, parsing and uploading a Telegram
 * Desktop export folder, writing `.fca` volumes through the export wizard and opening them again,
 * preparing a chat's move to Flore Chat, and claiming its invite. Each test signs Ann in through
 * signedIn and calls the state's methods in the order the dialogs' buttons would. It polls with
 * awaitUntil because the state's work finishes on its own scope's thread. Assertions read both the
 * state's fields and the stub's own records, so a change on either side shows up.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.FcaArchiveCredential
import com.belneto.whatsappcompanion.FcaChatImportDecision
import com.belneto.whatsappcompanion.FcaImportResult
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/** History import, Telegram staging, `.fca` export and import, and moving a chat to Flore Chat. */
class ImportJobsTest {
    /**
     * Ann owns everything the tests touch: a WhatsApp account with two waiting chats, a Telegram
     * account with none, and two chats. Bo and Cy exist only so that the invite tests have other
     * users to claim with.
     */
    private fun seed(quotaBytes: Long? = null): JSONObject {
        // Old One holds two messages, one of them marked from_me, and Old Two holds one, so
        // importing Old One alone yields the two messages that the summary line reports.
        val staged = JSONArray()
            .put(JSONObject().put("external_chat_id", "15550001111@s.whatsapp.net").put("title", "Old One")
                .put("messages", JSONArray().put(JSONObject().put("text", "hi")).put(JSONObject().put("text", "yo").put("from_me", true))))
            .put(JSONObject().put("external_chat_id", "15550002222@s.whatsapp.net").put("title", "Old Two")
                .put("messages", JSONArray().put(JSONObject().put("text", "hey"))))
        // Uma is a direct chat whose last message, Where?, is incoming, and Team is a group with
        // no messages. The export's count of three and the capsule's one open loop both trace back
        // to these lines. Ann's display_name is the inviter name that the invite preview shows.
        val ann = JSONObject().put("email", "ann@example.com").put("flore_id", "55667788").put("password", "ann-pass")
            .put("display_name", "Ann")
            .put("sessions", JSONArray()
                .put(JSONObject().put("session_id", "wa-ann").put("channel_type", "whatsapp").put("phone", "15557654321").put("staged_chats", staged))
                .put(JSONObject().put("session_id", "tg-ann").put("channel_type", "telegram").put("phone", "15557650000")))
            .put("chats", JSONArray()
                .put(JSONObject().put("session_id", "wa-ann").put("title", "Uma").put("chat_type", "dm")
                    .put("messages", JSONArray()
                        .put(JSONObject().put("text", "Lunch today?").put("direction", "incoming"))
                        .put(JSONObject().put("text", "Sure, at noon").put("direction", "outgoing"))
                        .put(JSONObject().put("text", "Where?").put("direction", "incoming"))))
                .put(JSONObject().put("session_id", "wa-ann").put("title", "Team").put("chat_type", "group")))
        // The field is written only when a test asks for it, so the other seeds carry no
        // staging_quota_bytes at all.
        if (quotaBytes != null) ann.put("staging_quota_bytes", quotaBytes)
        // Bo has a display name and Cy has none. Both sign in by flore_id and password through
        // withUser, not by emailed code.
        val bo = JSONObject().put("email", "bo@example.com").put("flore_id", "99887766").put("password", "bo-pass").put("display_name", "Bo")
        val cy = JSONObject().put("email", "cy@example.com").put("flore_id", "44332211").put("password", "cy-pass")
        return JSONObject().put("users", JSONArray().put(ann).put(bo).put(cy))
    }

    /**
     * `use` closes the stub and cancels the state's scope when the test ends, and it does so on
     * failure as well.
     */
    private fun signedIn(quotaBytes: Long? = null) = DesktopSession(seed(quotaBytes)).also { it.signInWithEmailCode("ann@example.com") }

    /** A Telegram Desktop export folder whose result.json holds [count] messages between Kim and the user. */
    private fun telegramExport(count: Int): File {
        val messages = JSONArray()
        for (i in 1..count) {
            // Even ids are Ann's (from_id user1) and odd ids are Kim's. For 2001 messages, Ann
            // sent 1000 and Kim sent 1001, and the Telegram test counts exactly those 1000 as
            // fromMe.
            val mine = i % 2 == 0
            // Timestamps are one minute apart, starting 60 s after 1_700_000_000, and are written
            // as decimal strings.
            messages.put(JSONObject().put("id", i).put("type", "message").put("date_unixtime", (1_700_000_000L + i * 60).toString())
                .put("from", if (mine) "Ann" else "Kim").put("from_id", if (mine) "user1" else "user4242").put("text", "message $i"))
        }
        // One trailing service entry with id count + 1 follows the messages. It is the one entry
        // that the preview reports as skipped.
        messages.put(JSONObject().put("id", count + 1).put("type", "service").put("date_unixtime", "1700000000"))
        val dir = Files.createTempDirectory("tg-export").toFile()
        // Only result.json is written, so the folder holds no media files and the preview counts
        // zero media.
        File(dir, "result.json").writeText(JSONObject().put("name", "Kim").put("type", "personal_chat").put("id", 4242).put("messages", messages).toString())
        return dir
    }

    /** Walks the export wizard the way its dialog does up to its password step: WhatsApp account, a fresh folder. */
    private fun DesktopChatState.toEncryptionStep() {
        openImportWizard()
        // The account list loads asynchronously after the wizard opens. The single() call below
        // throws on an empty list, so the walk waits for the list first.
        awaitUntil { !loadingAccountSessions && accountSessions.isNotEmpty() }
        selectImportWizardSource(ImportSource.WHATSAPP)
        advanceImportWizard()
        // single() holds because Ann has exactly one WhatsApp account, wa-ann. A second WhatsApp
        // account in the seed would make this throw.
        toggleImportWizardAccount(importWizardAccountOptions().single().accountId)
        // Two advances follow with no input between them. A fresh temporary directory then becomes
        // the output folder before the final advance reaches Encryption.
        advanceImportWizard()
        advanceImportWizard()
        setImportWizardDirectory(Files.createTempDirectory("fca-out").toFile())
        advanceImportWizard()
        assertEquals(ImportWizardStep.Encryption, importWizardState.step)
    }

    private fun DesktopChatState.exportWhatsAppHistory(password: String): ImportWizardOutcome {
        toEncryptionStep()
        setImportWizardPassword(password)
        // The second call, with true, sets the repeat. The blocker test shows that a mismatch
        // between the two is refused, so both must be equal before the write can start.
        setImportWizardPassword(password, true)
        advanceImportWizard()
        // Writing encrypted volumes can be slow, so the wait allows up to a minute for the Done
        // step.
        awaitUntil(60_000) { importWizardState.step == ImportWizardStep.Done }
        return assertNotNull(importWizardOutcome)
    }

    /** Picks every written volume in the import wizard and opens it with [credential]. */
    private fun DesktopChatState.openArchive(outcome: ImportWizardOutcome, credential: FcaArchiveCredential): FcaImportResult {
        openFcaImportWizard()
        // Each archive lists its volume files by name only. The names are joined to the wizard's
        // output directory, and the files of every archive are picked together.
        setFcaImportFiles(outcome.archives.flatMap { it.files }.map { File(outcome.directory, it.fileName) })
        advanceFcaImportToCredential()
        openPickedFcaArchive(credential)
        // fcaImportOpening drops whether the open succeeds or fails, so the error is checked first
        // and only then is the result required.
        awaitUntil(60_000) { !fcaImportOpening }
        assertNull(fcaImportError)
        return assertNotNull(fcaImportResult)
    }

    @Test
    fun `a linked account's waiting chats are listed and the picked ones imported`(): Unit = signedIn().use { session ->
        val state = session.state
        // The linked accounts load first, because the entries below are built from them as the
        // account chooser builds its list, with 0 as the last field.
        state.loadAccountSessions()
        awaitUntil { state.accountSessions.isNotEmpty() && !state.loadingAccountSessions }
        // As the shell's account chooser finds the account to import for, with none chosen.
        val entries = state.accountSessions.map { SessionEntry(it.sessionId, accountSessionTitle(it), it.channelType, 0) }
        // With no chosen account, import stays enabled, and out of wa-ann and tg-ann the target
        // picked is wa-ann.
        assertTrue(historyImportEnabledFor(null, null))
        val sessionId = assertNotNull(historyImportTarget(null, entries)).sessionId
        assertEquals("wa-ann", sessionId)
        state.loadImportableChats(sessionId)
        awaitUntil { !state.loadingImportable && state.importableChats.size == 2 }
        // Only Old One is picked, and its two seeded messages give the single summary line.
        state.importSelectedChats(sessionId, setOf("15550001111@s.whatsapp.net"))
        awaitUntil { !state.importing && state.importResult != null }
        assertEquals(listOf("成功 1 个（2 条消息）"), historyImportSummaryLines(summarizeHistoryImport(state.importResult!!)))
        // The imported chat leaves the waiting list. After the chat list reloads, it shows up
        // there by title.
        assertEquals(listOf("15550002222@s.whatsapp.net"), state.importableChats.map { it.externalChatId })
        awaitUntil { state.chats.any { it.displayTitle() == "Old One" } }
    }

    @Test
    fun `rules - more than 30 chats or another session's list are not sent, a failed load shows its error`(): Unit = signedIn().use { session ->
        val state = session.state
        state.loadImportableChats("wa-ann")
        awaitUntil { !state.loadingImportable && state.importableChats.isNotEmpty() }
        // These are 31 ids, one over the limit of 30 that the test name gives. The call returns
        // without setting importing.
        state.importSelectedChats("wa-ann", (1..31).map { "$it@s.whatsapp.net" }.toSet())
        // The loaded list belongs to wa-ann, so a request for tg-ann is not sent either.
        state.importSelectedChats("tg-ann", setOf("15550001111@s.whatsapp.net"))
        assertFalse(state.importing)
        // The stub still holds both waiting chats, which shows that neither call staged or removed
        // anything.
        assertEquals(2, session.backend.stub.state.sessions.getValue("wa-ann").staged.size)
        // An unknown session id fails on the server, and the error text carries the 404 status.
        state.loadImportableChats("no-such-session")
        awaitUntil { !state.loadingImportable && state.importHistoryError != null }
        assertTrue(state.importHistoryError!!.contains("404"), state.importHistoryError)
    }

    @Test
    fun `a Telegram export folder is previewed, its self picked and staged into the chosen account in batches`(): Unit = signedIn().use { session ->
        val state = session.state
        state.openTelegramImportWizard()
        assertTrue(state.telegramImportWizardOpen)
        state.loadTelegramExportDirectory(telegramExport(2001))
        awaitUntil { state.telegramImportStep == TelegramImportWizardStep.Preview }
        // The preview counts all 2001 messages with zero media, and reports the one service entry
        // as skipped.
        assertEquals(listOf("解析到 2001 条消息(含媒体 0 条)", "已跳过 service 1 条 / 不支持 0 条"), telegramImportPreviewLines(state.telegramImportChat!!))
        state.advanceTelegramImportToSessions()
        // Without a chosen self, the wizard stays on Preview. user1 is Ann's from_id in the
        // export.
        assertEquals(TelegramImportWizardStep.Preview, state.telegramImportStep)
        state.selectTelegramImportSelf("user1")
        state.advanceTelegramImportToSessions()
        awaitUntil { state.telegramImportStep == TelegramImportWizardStep.PickSession && !state.loadingAccountSessions && state.accountSessions.isNotEmpty() }
        state.selectTelegramImportSession("tg-ann")
        state.advanceTelegramImportToConfirm()
        state.confirmTelegramImport()
        awaitUntil(30_000) { !state.telegramImportUploading && state.telegramImportResult != null }
        // The 2001 messages went up in two batches, and the result lines report the full count.
        assertEquals(2, state.telegramImportResult!!.batches)
        assertEquals(listOf("导入完成", "已上传 2001 条消息"), telegramImportResultLines(state.telegramImportResult!!))
        val staged = session.backend.stub.state.sessions.getValue("tg-ann").staged.values.single()
        // Exactly Ann's 1000 messages are marked fromMe, so picking user1 as self is what decides
        // each message's direction.
        assertEquals(1000, staged.messages.count { it.fromMe })
    }

    /**
     * Ann's staging quota is set to 10 bytes, which is below the projected size of even a
     * three-message upload.
     */
    @Test
    fun `rules - a folder without result json and the storage quota show their texts`(): Unit = signedIn(quotaBytes = 10).use { session ->
        val state = session.state
        state.openTelegramImportWizard()
        // An empty temporary folder has no result.json, so parsing ends with the error text
        // instead of a preview.
        state.loadTelegramExportDirectory(Files.createTempDirectory("empty").toFile())
        awaitUntil { !state.telegramImportParsing && state.telegramImportParseError != null }
        assertEquals("所选目录中没有 result.json,请确认这是 Telegram Desktop 的导出目录", state.telegramImportParseError)
        // The same wizard then accepts a valid folder, and the earlier parse error does not block
        // it.
        state.loadTelegramExportDirectory(telegramExport(3))
        awaitUntil { state.telegramImportStep == TelegramImportWizardStep.Preview }
        state.selectTelegramImportSelf("user1")
        state.advanceTelegramImportToSessions()
        awaitUntil { !state.loadingAccountSessions && state.accountSessions.isNotEmpty() }
        state.selectTelegramImportSession("tg-ann")
        state.advanceTelegramImportToConfirm()
        state.confirmTelegramImport()
        awaitUntil { !state.telegramImportUploading && state.telegramImportQuotaError != null }
        val quota = state.telegramImportQuotaError!!
        assertEquals(10L, quota.limitBytes)
        // The quota error carries the limit from the seed and a projected size above the current
        // size.
        assertTrue(quota.projectedBytes > quota.currentBytes)
        assertEquals("存储空间不足", telegramImportQuotaLines(quota).first())
        // Nothing was staged for tg-ann, so the refusal left the account's staged list as it was.
        assertTrue(session.backend.stub.state.sessions.getValue("tg-ann").staged.isEmpty())
    }

    @Test
    fun `an account's history is written to encrypted volumes that open with the password`(): Unit = signedIn().use { session ->
        val state = session.state
        val outcome = state.exportWhatsAppHistory("correct horse")
        val files = outcome.archives.single().files
        assertTrue(files.all { File(outcome.directory, it.fileName).length() > 0 })
        // All three messages are Uma's and Team has none, so the volumes together hold three.
        assertEquals(3, files.sumOf { it.volume.messageCount })
        val plan = assertIs<FcaImportResult.Ready>(state.openArchive(outcome, FcaArchiveCredential.Password("correct horse".toCharArray()))).plan
        assertEquals("wa-ann", plan.sourceAccountId)
        // The cast fails unless every chat decision is a merge. Together, the merges add back the
        // three exported messages.
        assertEquals(3, plan.chats.sumOf { (it as FcaChatImportDecision.MergeIntoExisting).messagesToAdd.size })
    }

    @Test
    fun `rules - a short or repeated-wrong password blocks the export`(): Unit = signedIn().use { session ->
        val state = session.state
        state.toEncryptionStep()
        // The password is set without a repeat. The blocker is computed from the wizard state
        // alone, without advancing.
        state.setImportWizardPassword("short")
        assertEquals(ImportWizardBlocker.PASSWORD_TOO_SHORT, importWizardBlocker(state.importWizardState))
        state.setImportWizardPassword("long enough")
        // The repeat differs only in the case of its last letter, so the comparison distinguishes
        // case.
        state.setImportWizardPassword("long enougH", true)
        assertEquals("两次输入不一致", importWizardBlockerText(importWizardBlocker(state.importWizardState)!!))
        // Advancing while blocked starts nothing: the wizard is not busy and no outcome is
        // produced.
        state.advanceImportWizard()
        assertFalse(state.importWizardState.busy)
        assertNull(state.importWizardOutcome)
    }

    @Test
    fun `an archive opens with its recovery code and plans merges into the existing chats`(): Unit = signedIn().use { session ->
        val state = session.state
        val outcome = state.exportWhatsAppHistory("correct horse")
        state.dismissImportWizard()
        // The recovery code is passed lower-cased, which the archive still accepts.
        val result = state.openArchive(outcome, FcaArchiveCredential.RecoveryCode(outcome.recoveryCode.lowercase()))
        val lines = fcaImportResultLines(result)
        assertTrue(lines.any { it.startsWith("将并进 1 个你已有的会话") }, lines.toString())
        assertEquals(FcaImportWizardStep.Result, state.fcaImportStep)
    }

    @Test
    fun `rules - a wrong password is refused with its text and no files cannot go on`(): Unit = signedIn().use { session ->
        val state = session.state
        val outcome = state.exportWhatsAppHistory("correct horse")
        state.openFcaImportWizard()
        // With no files picked yet, the credential step is refused and the wizard stays on
        // PickFiles.
        state.advanceFcaImportToCredential()
        assertEquals(FcaImportWizardStep.PickFiles, state.fcaImportStep)
        val result = state.openArchive(outcome, FcaArchiveCredential.Password("wrong horse".toCharArray()))
        assertEquals(listOf("密码不对,解不开这份档案。", "请重新输入密码。"), fcaImportResultLines(result))
        // Signing out closes both wizards with the account's files.
        state.signOutFromUser()
        assertFalse(state.fcaImportWizardOpen || state.importWizardOpen)
        assertTrue(state.fcaImportFiles.isEmpty())
    }

    private fun DesktopChatState.openChat(title: String) {
        awaitUntil { chats.any { it.displayTitle() == title } }
        selectedChat = chats.first { it.displayTitle() == title }
    }

    /** Prepares, confirms and dispatches the migration of Uma's chat, as the dialog's buttons do. */
    private fun DesktopChatState.moveUmaToFlore() {
        // Each step waits for busyAction to clear, so that the next call starts from the server
        // reply that the previous one stored.
        openChat("Uma")
        openConversationMigration()
        prepareConversationMigration()
        awaitUntil { conversationMigration?.migrationId != null && conversationMigration?.busyAction == null }
        // Once prepared, this loads the migration's context, whose capsule the migration test
        // reads.
        refreshConversationMigrationIfNeeded(this)
        awaitUntil { conversationMigration?.context != null && conversationMigration?.busyAction == null }
        confirmConversationMigrationContext()
        awaitUntil { conversationMigration?.contextStatus == "confirmed" && conversationMigration?.busyAction == null }
        dispatchConversationMigrationInvite()
        awaitUntil { conversationMigration?.status == "invite_queued" && conversationMigration?.busyAction == null }
    }

    @Test
    fun `a chat's migration is prepared, its context confirmed, the invite dispatched and followed`(): Unit = signedIn().use { session ->
        val state = session.state
        state.moveUmaToFlore()
        val migration = state.conversationMigration!!
        // The capsule comes from Uma's seeded chat. Its relationship names Uma, and its only open
        // loop is the last incoming message, Where?.
        assertTrue(migration.context!!.capsule!!.relationship.startsWith("Direct chat with Uma"))
        assertEquals(listOf("Where?"), migration.context!!.capsule!!.openLoops)
        val invite = session.backend.stub.state.migrations.values.single()
        assertEquals("confirmed", invite.contextStatus)
        // The refresh runs inside the condition, so each poll fetches the current invite and send
        // status instead of reading a stale copy.
        awaitUntil { state.refreshConversationMigration(); state.conversationMigration?.inviteStatus == "active" && state.conversationMigration?.sendStatus == "sent" }
        assertEquals("invite_sent", state.conversationMigration!!.status)
    }

    @Test
    fun `rules - only direct chats move, texts are required, a prepared draft is kept and a missing chat is named`(): Unit = signedIn().use { session ->
        val state = session.state
        // Team is a group chat. Opening a migration for it sets only a status text and leaves
        // conversationMigration null.
        state.openChat("Team")
        state.openConversationMigration()
        assertNull(state.conversationMigration)
        assertEquals("目前只支持从 WhatsApp 单聊发起迁移。", state.status)
        state.openChat("Uma")
        state.openConversationMigration()
        // A blank invite text is refused with errorMessage before any migration is made. The stub
        // later holds only one migration.
        state.updateConversationMigrationDraft(inviteMessage = " ")
        state.prepareConversationMigration()
        assertEquals("邀请文案和进入 Flore Chat 后的第一条消息都不能为空。", state.conversationMigration!!.errorMessage)
        state.updateConversationMigrationDraft(inviteMessage = "Come over")
        state.prepareConversationMigration()
        // Closed while the prepare runs, the draft is kept: reopened, it prepares the migration the server made.
        val requestId = state.conversationMigration!!.clientRequestId
        // The dialog is closed while the prepare runs and is then reopened. Because
        // clientRequestId is kept, the second prepare yields the migration the first call created.
        state.closeConversationMigration()
        state.openConversationMigration()
        assertEquals(requestId, state.conversationMigration!!.clientRequestId)
        state.prepareConversationMigration()
        awaitUntil { state.conversationMigration?.migrationId != null && state.conversationMigration?.busyAction == null }
        val migrationId = state.conversationMigration!!.migrationId
        // Exactly one migration exists in the stub despite the two prepares.
        assertEquals(session.backend.stub.state.migrations.keys.single(), migrationId)
        state.closeConversationMigration()
        state.openConversationMigration()
        assertEquals(migrationId, state.conversationMigration!!.migrationId)
        state.closeConversationMigration()
        // This is a copy of Uma's chat carrying an id the server does not know, which reaches the
        // not-found text.
        state.selectedChat = state.chats.first { it.displayTitle() == "Uma" }.copy(chatId = "c-gone")
        state.openConversationMigration()
        state.prepareConversationMigration()
        awaitUntil { state.conversationMigration?.errorMessage != null }
        assertEquals("找不到这个 WhatsApp 会话，请先刷新聊天列表。", state.conversationMigration!!.errorMessage)
    }

    /** Another user's state on the same stand-in, signed in with a password. */
    private fun withUser(session: DesktopSession, floreId: String, password: String, block: (DesktopChatState) -> Unit) {
        // The other user gets a separate multi-threaded scope. It is cancelled in finally, so the
        // state's work stops even if the block fails.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            // backend.signIn returns the base URL and API key that the second state is built from.
            val config = session.backend.signIn(floreId, password)
            val state = DesktopChatState(scope, config.baseUrl, config.apiKey)
            // The state completes sign-in from the API key by itself, and the block runs only
            // after its chats have loaded.
            awaitUntil { state.authConfig != null && !state.loadingChats }
            block(state)
        } finally {
            scope.cancel()
        }
    }

    /**
     * The token follows the #. single() requires exactly one migration in the stub.
     */
    private fun inviteLink(session: DesktopSession): String =
        session.backend.baseUrl + "/invite#" + session.backend.stub.state.migrations.values.single().inviteToken

    @Test
    fun `a pasted invite link is previewed and claimed, and the new chat is listed`(): Unit = signedIn().use { session ->
        session.state.moveUmaToFlore()
        withUser(session, "99887766", "bo-pass") { bo ->
            bo.openMigrationInvite()
            // The link is pasted inside other text, and preview still finds it.
            bo.updateMigrationInviteInput("Ann asks you over: " + inviteLink(session))
            bo.previewMigrationInvite()
            awaitUntil { bo.migrationInvite?.preview != null }
            assertEquals("Ann", bo.migrationInvite!!.preview!!.inviterDisplayName)
            bo.claimMigrationInvite()
            // Claiming selects the new chat and sets the status that names Ann.
            awaitUntil { bo.migrationInvite?.claimedChatId != null }
            assertEquals("Ann", bo.migrationInvite!!.claimedPeerName)
            assertEquals(bo.migrationInvite!!.claimedChatId, bo.selectedChat?.chatId)
            assertEquals("已和 Ann 在 Flore Chat 接上。", bo.status)
        }
    }

    @Test
    fun `rules - a bad link, one's own invite and a claimed invite are refused with their texts`(): Unit = signedIn().use { session ->
        val ann = session.state
        ann.moveUmaToFlore()
        ann.openMigrationInvite()
        // The error is read right after the call without awaitUntil, so this refusal is complete
        // by the time previewMigrationInvite returns.
        ann.updateMigrationInviteInput("https://example.com/invite#short")
        ann.previewMigrationInvite()
        assertEquals("这不是有效的 Flore Chat 迁移邀请链接。", ann.migrationInvite!!.errorMessage)
        ann.updateMigrationInviteInput(inviteLink(session))
        ann.previewMigrationInvite()
        awaitUntil { ann.migrationInvite?.preview != null }
        // Ann can preview her own invite, but claiming it is refused.
        ann.claimMigrationInvite()
        awaitUntil { ann.migrationInvite?.errorMessage != null }
        assertEquals("不能领取自己发出的邀请。", ann.migrationInvite!!.errorMessage)
        // Bo claims first, so the invite is already used when Cy tries.
        withUser(session, "99887766", "bo-pass") { bo ->
            bo.openMigrationInvite()
            bo.updateMigrationInviteInput(inviteLink(session))
            bo.previewMigrationInvite()
            awaitUntil { bo.migrationInvite?.preview != null }
            bo.claimMigrationInvite()
            awaitUntil { bo.migrationInvite?.claimedChatId != null }
        }
        // Cy still gets a preview of the claimed invite, and only the claim is refused.
        withUser(session, "44332211", "cy-pass") { cy ->
            cy.openMigrationInvite()
            cy.updateMigrationInviteInput(inviteLink(session))
            cy.previewMigrationInvite()
            awaitUntil { cy.migrationInvite?.preview != null }
            cy.claimMigrationInvite()
            awaitUntil { cy.migrationInvite?.errorMessage != null }
            assertEquals("这个邀请已经被领取。", cy.migrationInvite!!.errorMessage)
        }
    }
}
