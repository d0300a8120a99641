/*
 * Holds the desktop chat screen's UI state as Compose snapshot state: a Telegram export import
 * wizard, an FCA file import wizard, a contact profile lookup, and the loaded messages with their
 * pins. Composables that read a delegated property recompose when it is assigned, so each change
 * must assign a new value rather than mutate the old one. The request counters and the FCA file
 * list are plain fields, so writing them causes no recomposition. Every value starts empty, null,
 * zero or false, and both wizards open on their Introduction step.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.ContactProfileResult
import com.belneto.whatsappcompanion.FcaImportResult
import com.belneto.whatsappcompanion.FloreGroupPinAccess
import com.belneto.whatsappcompanion.TelegramExportChat
import com.belneto.whatsappcompanion.TelegramStageResult
import com.belneto.whatsappcompanion.TelegramStorageQuota
import java.io.File

internal class DesktopChatState {
  // Telegram import wizard
  var telegramImportWizardOpen: Boolean by
    mutableStateOf(false)
  var telegramImportStep: TelegramImportWizardStep by
    mutableStateOf(TelegramImportWizardStep.Introduction)
  var telegramImportDir: String? by
    mutableStateOf<String?>(null)
  var telegramImportParsing: Boolean by
    mutableStateOf(false)
  var telegramImportParseError: String? by
    mutableStateOf<String?>(null)
  var telegramImportChat: TelegramExportChat? by
    mutableStateOf<TelegramExportChat?>(null)
  var telegramImportSelfFromId: String? by
    mutableStateOf<String?>(null)
  var telegramImportTargetSessionId: String? by
    mutableStateOf<String?>(null)
  var telegramImportUploading: Boolean by
    mutableStateOf(false)
  var telegramImportError: String? by
    mutableStateOf<String?>(null)
  /**
   * Kept apart from telegramImportError: it holds a TelegramStorageQuota object rather than text,
   * so a quota failure carries its details.
   */
  var telegramImportQuotaError: TelegramStorageQuota? by
    mutableStateOf<TelegramStorageQuota?>(null)
  var telegramImportResult: TelegramStageResult? by
    mutableStateOf<TelegramStageResult?>(null)
  internal var telegramImportRequestId = 0
  // FCA import wizard
  var fcaImportWizardOpen: Boolean by
    mutableStateOf(false)
  var fcaImportStep: FcaImportWizardStep by
    mutableStateOf(FcaImportWizardStep.Introduction)
  /**
   * Only these names are observable; the matching File objects in fcaImportFiles are plain, so the
   * UI sees a new selection only when this list is reassigned.
   */
  var fcaImportFileNames: List<String> by mutableStateOf<List<String>>(emptyList())
  var fcaImportOpening: Boolean by mutableStateOf(false)
  var fcaImportError: String? by
    mutableStateOf<String?>(null)
  var fcaImportResult: FcaImportResult? by
    mutableStateOf<FcaImportResult?>(null)
  internal var fcaImportFiles: List<File> = emptyList()
  internal var fcaImportRequestId = 0
  // Contact profile state
  var contactProfile: ContactProfileResult? by
    mutableStateOf<ContactProfileResult?>(null)
  var loadingContactProfile: Boolean by mutableStateOf(false)
  var contactProfileError: String? by
    mutableStateOf<String?>(null)
  internal var contactProfileRequestId = 0
  // Data state
  var contactsState: DesktopContactsState by mutableStateOf<DesktopContactsState>(DesktopContactsState.LoadingMatches)
  var messages: List<ChatMessage> by mutableStateOf<List<ChatMessage>>(emptyList())
  var pinnedMessages: List<ChatMessage> by mutableStateOf<List<ChatMessage>>(emptyList())
  var pinnedMessageCount: Int by mutableStateOf(0)
  var floreGroupPinAccess: com.belneto.whatsappcompanion.FloreGroupPinAccess? by mutableStateOf<com.belneto.whatsappcompanion.FloreGroupPinAccess?>(null)
  /**
   * A read-only Set, so marking a pin update means assigning a new set, such as
   * updatingMessagePinIds + id.
   */
  var updatingMessagePinIds: Set<String> by mutableStateOf<Set<String>>(emptySet())
  var pinnedJumpMessageId: String? by mutableStateOf<String?>(null)
}
