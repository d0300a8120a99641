/*
 * Drives DesktopSession's account-management jobs against a seeded backend stub and checks both
 * the state the UI reads and the state the stub stored. Every test starts from signedIn(), which
 * signs in, starts the account-list load and waits until all three seeded accounts are present.
 * Jobs finish asynchronously, so each check that depends on a job first polls with awaitUntil
 * until the relevant busy flag or stage settles. The row helpers accountRowActions,
 * accountConnectionStatusText and accountIdentityLine are pure functions, checked against the
 * loaded sessions. Calls through backend.post act on the stub directly, confirming a pairing or
 * revoking the user, so the app reacts to server-side changes it did not make itself.
 */
package com.belneto.whatsappcompanion.desktop

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.json.JSONArray
import org.json.JSONObject

/**
 * Linked accounts from the main menu's account management and account settings: the
 * account list, disconnect, delete with history, WhatsApp pairing by code, Telegram login, moving
 * staged history, and the account languages.
 */
class AccountJobsTest {
    /**
     * Sam has a connected WhatsApp account, an unpaired one holding staged history and an unlinked
     * Telegram account (three accounts, the stand-in's default slot limit); another user holds
     * +15550100888.
     */
    private fun seed(): JSONObject {
        // One staged chat holding two messages, one of them from_me. The move test later expects
        // exactly one chat and two messages to be moved.
        val staged = JSONArray().put(
            JSONObject().put("external_chat_id", "15550100300@s.whatsapp.net").put("title", "Wes")
                .put("messages", JSONArray().put(JSONObject().put("text", "hi")).put(JSONObject().put("text", "bye").put("from_me", true))),
        )
        // Session order here is the order the list test expects. wa-sam has a phone, wa-old has
        // none but holds the staged chats, and tg-sam is a Telegram session with no phone.
        // telegram_passwords maps the login phone to the password the stub accepts at the password
        // step. The single wa-sam chat gives the delete test a chat it can wait for.
        val sam = JSONObject().put("email", "sam@example.com").put("flore_id", "11223344").put("password", "sam-pass")
            .put("telegram_passwords", JSONObject().put("15550100777", "hunter2"))
            .put("sessions", JSONArray()
                .put(JSONObject().put("session_id", "wa-sam").put("channel_type", "whatsapp").put("display_name", "Sam phone").put("phone", "15550100199"))
                .put(JSONObject().put("session_id", "wa-old").put("channel_type", "whatsapp").put("display_name", "Old phone").put("staged_chats", staged))
                .put(JSONObject().put("session_id", "tg-sam").put("channel_type", "telegram").put("display_name", "Sam TG")))
            .put("chats", JSONArray().put(JSONObject().put("session_id", "wa-sam").put("title", "Uma")))
        // The second user owns the number that the takeover test submits, so pairing that number
        // runs into the takeover case.
        val other = JSONObject().put("email", "other@example.com")
            .put("sessions", JSONArray().put(JSONObject().put("session_id", "wa-other").put("channel_type", "whatsapp").put("phone", "15550100888")))
        // The signed-in user comes first in users, so the tests that look up the first user's data
        // find this one.
        return JSONObject().put("users", JSONArray().put(sam).put(other))
    }

    /** Signed in as Sam with the account list loaded, as opening account management does. */
    private fun signedIn(): DesktopSession = DesktopSession(seed()).also {
        it.signInWithEmailCode()
        it.state.loadAccountSessions()
        awaitUntil { it.state.accountSessions.size == 3 && !it.state.loadingAccountSessions }
    }

    /**
     * first throws when no account has this id, so calling this after an account has been removed
     * fails the test.
     */
    private fun DesktopSession.account(id: String) = state.accountSessions.first { it.sessionId == id }

    @Test
    fun `account management lists the linked accounts with their state and actions`(): Unit = signedIn().use { s ->
        assertEquals(listOf("wa-sam", "wa-old", "tg-sam"), s.state.accountSessions.map { it.sessionId })
        val connected = s.account("wa-sam")
        assertEquals("已连接", accountConnectionStatusText(connected))
        assertEquals("WhatsApp · +15550100199", accountIdentityLine(connected.channelType, connected.phoneJid))
        // A connected account offers only disconnect. The unpaired WhatsApp account adds a connect
        // action and the Telegram account adds a login action.
        assertEquals(setOf(AccountRowAction.DISCONNECT), accountRowActions(connected).actions)
        assertEquals(setOf(AccountRowAction.DISCONNECT, AccountRowAction.WHATSAPP_CONNECT), accountRowActions(s.account("wa-old")).actions)
        assertEquals(setOf(AccountRowAction.DISCONNECT, AccountRowAction.TELEGRAM_LOGIN), accountRowActions(s.account("tg-sam")).actions)
        assertEquals("pending", accountConnectionStatusText(s.account("tg-sam")))
    }

    @Test
    fun `disconnecting an account disables it and leaves only deleting its history`(): Unit = signedIn().use { s ->
        s.state.disconnectAccount("wa-sam")
        // The wait covers both the local desired state and the set of in-flight ids, so the stub
        // is read only after the call has finished.
        awaitUntil { s.account("wa-sam").desiredState == "disabled" && s.state.disconnectingAccountIds.isEmpty() }
        assertEquals("disabled", s.backend.stub.state.sessions.getValue("wa-sam").desiredState)
        // Once an account is disabled, deleting its history is the only action left and the status
        // line is hidden.
        assertEquals(AccountRowActions(setOf(AccountRowAction.DELETE_HISTORY), showStatusLine = false), accountRowActions(s.account("wa-sam")))
    }

    @Test
    fun `deleting an account removes it and its chats`(): Unit = signedIn().use { s ->
        awaitUntil { s.state.chats.any { it.sessionId == "wa-sam" } }
        s.state.deleteHistoryAccount("wa-sam")
        // The account row and its chats both leave local state, and the next line checks that the
        // stub deleted the session too.
        awaitUntil { s.state.accountSessions.none { it.sessionId == "wa-sam" } && s.state.chats.none { it.sessionId == "wa-sam" } }
        assertFalse("wa-sam" in s.backend.stub.state.sessions)
    }

    @Test
    fun `a failed disconnect or delete is reported in the status line`(): Unit = signedIn().use { s ->
        s.state.disconnectAccount("wa-gone")
        // wa-gone exists nowhere, so the stub answers 404 and the job reports it in the status
        // line.
        awaitUntil { s.state.status.startsWith("Account disconnect failed: HTTP 404") }
        // Status is cleared so the second wait cannot be satisfied by the message from the first
        // failure.
        s.state.status = ""
        s.state.deleteHistoryAccount("wa-gone")
        // A failed delete is expected to be reported with the same "Account disconnect failed"
        // prefix.
        awaitUntil { s.state.status.startsWith("Account disconnect failed: HTTP 404") }
    }

    @Test
    fun `pairing by code shows the code and connects the account once the phone confirms it`(): Unit = signedIn().use { s ->
        s.state.openWhatsAppPairing("wa-old")
        // The display name is null because the session already exists. Only a newly created
        // session gets one, as in the slot-limit test.
        s.state.submitWhatsAppPairing("15550100555", null)
        awaitUntil { s.state.whatsappPairingFlow.stage == PairingStage.Connecting }
        // The code the dialog shows must be the one the stub issued for this session.
        assertEquals(s.backend.stub.state.sessions.getValue("wa-old").pairing!!.code, s.state.whatsappPairingCode)
        // This stub endpoint plays the phone confirming the code, which moves the flow to Done and
        // the account to connected.
        s.backend.post("/stub/whatsapp/wa-old/confirm-pairing")
        awaitUntil { s.state.whatsappPairingFlow.stage == PairingStage.Done }
        awaitUntil { isAccountConnected(s.account("wa-old")) }
    }

    @Test
    fun `pairing a number linked elsewhere asks to take it over and goes on once confirmed`(): Unit = signedIn().use { s ->
        val flow = s.state.whatsappPairingFlow
        s.state.openWhatsAppPairing("wa-old")
        // The number belongs to the other seeded user, so pairing stops at TakeoverConfirm instead
        // of issuing a code.
        s.state.submitWhatsAppPairing("15550100888", null)
        awaitUntil { flow.stage == PairingStage.TakeoverConfirm }
        assertEquals("This number is linked to another account. Confirm to take it over.", flow.takeoverMessage)
        s.state.confirmWhatsAppPairingTakeover()
        // Confirming the takeover picks the flow back up, and it reaches Connecting with a code
        // just as an ordinary pairing does.
        awaitUntil { flow.stage == PairingStage.Connecting && s.state.whatsappPairingCode != null }
    }

    @Test
    fun `adding an account past the slot limit fails with the server's text`(): Unit = signedIn().use { s ->
        val flow = s.state.whatsappPairingFlow
        // A null session id opens the dialog in create mode, which the next line checks.
        s.state.openWhatsAppPairing(null)
        assertTrue(s.state.whatsappPairingCreatesSession)
        s.state.submitWhatsAppPairing("15550100444", "New phone")
        // The account already has three sessions, so creating a fourth fails and the server's text
        // becomes the flow message.
        awaitUntil { flow.stage == PairingStage.Failed }
        assertEquals("Session slot limit reached", flow.message)
        // The stub still holds exactly three sessions for this user, so the failed attempt created
        // no session.
        assertEquals(3, s.backend.stub.state.sessions.values.count { it.userId == s.backend.stub.state.userByEmail("sam@example.com")!!.id })
    }

    @Test
    fun `a bad number, an expired code and a retry are handled in the dialog`(): Unit = signedIn().use { s ->
        val flow = s.state.whatsappPairingFlow
        s.state.openWhatsAppPairing("wa-old")
        // This input has fewer than six digits and is rejected right away, with no wait, so no
        // request is made and the stage stays EnterPhone.
        s.state.submitWhatsAppPairing("+1 555", null)
        assertEquals(PairingStage.EnterPhone, flow.stage)
        assertEquals("请输入 6-15 位数字，包含国家码。", flow.message)
        s.state.submitWhatsAppPairing("15550100555", null)
        awaitUntil { flow.stage == PairingStage.Connecting }
        // Expiry is applied synchronously and moves the flow to Failed with the expiry message.
        s.state.expireWhatsAppPairingCode()
        assertEquals(PairingStage.Failed, flow.stage)
        assertEquals("配对码已过期。请手动重新获取。", flow.message)
        // A retry goes back to phone entry and clears the old code but keeps the session id, so
        // the next submit pairs the same account.
        s.state.retryWhatsAppPairing()
        assertEquals(PairingStage.EnterPhone, flow.stage)
        assertNull(s.state.whatsappPairingCode)
        assertEquals("wa-old", s.state.whatsappPairingSessionId)
    }

    @Test
    fun `telegram login goes from phone to code to password and connects the account`(): Unit = signedIn().use { s ->
        s.state.openTelegramLogin("tg-sam")
        // Only the named argument for the current step is passed. This phone is the key under
        // which the seed stores the expected password.
        s.state.submitTelegramLogin(phoneNumber = "15550100777")
        awaitUntil { s.state.telegramLoginStep == TelegramLoginStep.Code && !s.state.telegramLoginBusy }
        // The valid code is read from the stub, which generated it when the phone was submitted.
        s.state.submitTelegramLogin(code = s.backend.stub.state.sessions.getValue("tg-sam").telegramCode)
        awaitUntil { s.state.telegramLoginStep == TelegramLoginStep.Password && !s.state.telegramLoginBusy }
        s.state.submitTelegramLogin(password = "hunter2")
        // A null login session id means the dialog closed after the login succeeded.
        awaitUntil { s.state.telegramLoginSessionId == null }
        awaitUntil { isAccountConnected(s.account("tg-sam")) }
        // Once the login succeeds, the account's identity line shows the phone used to log in.
        assertEquals("Telegram · +15550100777", accountIdentityLine("telegram", s.account("tg-sam").phoneJid))
    }

    @Test
    fun `telegram login keeps its step and shows the error on wrong or out-of-step input`(): Unit = signedIn().use { s ->
        s.state.openTelegramLogin("tg-sam")
        // A code submitted while the dialog is still at the phone step is rejected locally. The
        // error is set and the step does not move.
        s.state.submitTelegramLogin(code = "12345")
        assertEquals("Complete the required Telegram login fields.", s.state.telegramLoginError)
        assertEquals(TelegramLoginStep.Phone, s.state.telegramLoginStep)
        s.state.submitTelegramLogin(phoneNumber = "15550100777")
        awaitUntil { s.state.telegramLoginStep == TelegramLoginStep.Code && !s.state.telegramLoginBusy }
        // A wrong code comes back as a server error, and the step stays at Code so the user can
        // enter it again.
        s.state.submitTelegramLogin(code = "00000")
        awaitUntil { s.state.telegramLoginError == "Invalid code" && !s.state.telegramLoginBusy }
        assertEquals(TelegramLoginStep.Code, s.state.telegramLoginStep)
        s.state.submitTelegramLogin(code = s.backend.stub.state.sessions.getValue("tg-sam").telegramCode)
        awaitUntil { s.state.telegramLoginStep == TelegramLoginStep.Password && !s.state.telegramLoginBusy }
        // A wrong password keeps the login session open, so the dialog can take another try.
        s.state.submitTelegramLogin(password = "wrong")
        awaitUntil { s.state.telegramLoginError == "Incorrect password" && !s.state.telegramLoginBusy }
        assertEquals("tg-sam", s.state.telegramLoginSessionId)
    }

    @Test
    fun `staged history moves into a connected account and the outcome shows`(): Unit = signedIn().use { s ->
        awaitUntil { s.state.sessionsWithStaging == setOf("wa-old") }
        assertTrue(shouldShowAdoptStaging(s.account("wa-old"), s.state.sessionsWithStaging))
        // wa-sam is the only target offered. The source account and the Telegram account are not.
        assertEquals(listOf("wa-sam"), adoptTargetCandidates(s.state.accountSessions, s.account("wa-old")).map { it.sessionId })
        s.state.adoptStaging("wa-old", "wa-sam")
        // The wait also covers the account-list reload that follows the move, so the next checks
        // see the refreshed staging set.
        awaitUntil { s.state.adoptStagingResult != null && !s.state.loadingAccountSessions }
        // The counts come from the seed: one chat with two messages.
        assertEquals(listOf("已转移 1 个会话、2 条消息"), adoptStagingResultLines(s.state.adoptStagingResult!!))
        awaitUntil { s.state.sessionsWithStaging.isEmpty() }
        // The target's staged history is keyed by external chat id, so the moved chat shows up
        // under its original id.
        assertEquals(setOf("15550100300@s.whatsapp.net"), s.backend.stub.state.sessions.getValue("wa-sam").staged.keys)
    }

    @Test
    fun `moving staged history reports skipped duplicates and server errors`(): Unit = signedIn().use { s ->
        val target = s.backend.stub.state.sessions.getValue("wa-sam")
        // The target already holds this chat, so the move counts it as a duplicate. The result is
        // zero moved, with one chat and two messages skipped.
        target.staged["15550100300@s.whatsapp.net"] = s.backend.stub.state.sessions.getValue("wa-old").staged.values.first()
        s.state.adoptStaging("wa-old", "wa-sam")
        awaitUntil { s.state.adoptStagingResult != null }
        assertEquals(listOf("已转移 0 个会话、0 条消息", "另有 1 个会话、2 条消息因重复未转移"), adoptStagingResultLines(s.state.adoptStagingResult!!))
        // The busy flag and the reload must both settle before the second move, or its result
        // could mix with this one.
        awaitUntil { !s.state.adoptStagingBusy && !s.state.loadingAccountSessions }
        // A target on another channel is rejected by the server. The error is set and the previous
        // result is cleared.
        s.state.adoptStaging("wa-old", "tg-sam")
        awaitUntil { s.state.adoptStagingError != null }
        assertEquals("Sessions belong to different channels", s.state.adoptStagingError)
        assertNull(s.state.adoptStagingResult)
    }

    @Test
    fun `account settings load the languages and save a changed one`(): Unit = signedIn().use { s ->
        s.state.loadAccountPreferences()
        awaitUntil { s.state.accountPreferences != null && !s.state.updatingAccountPreferences }
        assertEquals("zh", s.state.accountPreferences!!.readingLanguage)
        // Each call names only the language it changes, so after these two calls the outgoing
        // language keeps its loaded value.
        s.state.setAccountLanguages(reading = "fr")
        awaitUntil { !s.state.updatingAccountPreferences }
        s.state.setAccountLanguages(ui = "en")
        awaitUntil { !s.state.updatingAccountPreferences }
        val user = s.backend.stub.state.userByEmail("sam@example.com")!!
        assertEquals(listOf("fr", "en", "en"), listOf(user.readingLanguage, user.outgoingLanguage, user.uiLanguage))
        assertEquals("Account language settings updated", s.state.status)
    }

    @Test
    fun `rules - a chat picked while the list reloads after a language change stays selected`(): Unit = signedIn().use { s ->
        s.state.loadAccountPreferences()
        awaitUntil { s.state.accountPreferences != null && !s.state.updatingAccountPreferences }
        // The picked chat is one other than the current selection, so a reset to the old selection
        // would show up.
        val picked = s.state.chats.first { it.chatId != s.state.selectedChat?.chatId }
        // The lambdas place the pick after the stub has saved the new language and the status
        // reports the update, which is while the chat list reloads.
        s.pickWhileListReloads(
            start = { s.state.setAccountLanguages(reading = "fr") },
            saved = { s.backend.stub.state.userByEmail("sam@example.com")!!.readingLanguage == "fr" },
            reloading = { s.state.status == "Account language settings updated" },
            pick = { s.state.selectedChat = picked },
        )
        awaitUntil { !s.state.updatingAccountPreferences }
        // The chat picked during the reload must still be selected once the update finishes.
        assertEquals(picked.chatId, s.state.selectedChat?.chatId)
    }

    @Test
    fun `a failed language change puts the previous languages back`(): Unit = signedIn().use { s ->
        s.state.loadAccountPreferences()
        awaitUntil { s.state.accountPreferences != null && !s.state.updatingAccountPreferences }
        val before = s.state.accountPreferences
        // Revoking the user makes the stub reject the following calls with 401.
        s.backend.post("/stub/users/sam@example.com/revoke")
        s.state.setAccountLanguages(outgoing = "de")
        awaitUntil { !s.state.updatingAccountPreferences }
        // After the failed save, the preferences equal the snapshot taken before the change.
        assertEquals(before, s.state.accountPreferences)
        assertTrue(s.state.status.startsWith("Account language update failed: HTTP 401"))
    }
}
