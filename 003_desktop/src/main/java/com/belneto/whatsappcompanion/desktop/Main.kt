/*
 * Runs the desktop app: `main` starts a Compose application with one tray icon and one window, and
 * closing the window only hides it. The window hosts `windowContent`, which holds the screen's
 * state cells and a `DesktopChatState` rebuilt whenever the backend URL or key changes. It shows
 * the login screen or the chat shell, plus whichever import dialogs that state has open. The
 * native pickers run JavaFX choosers on the FX thread while the calling thread blocks on a
 * `CompletableFuture` for the answer. Command-line update arguments are parsed before the window
 * opens and are handed to `installLocalUpdate` once.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.TrayState
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState
import java.awt.Desktop
import java.io.File
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.CompletableFuture
import javafx.application.Platform
import javafx.stage.DirectoryChooser
import javafx.stage.FileChooser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.withContext
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.MenuScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.rememberTrayState

/**
 * The app's own scope. DesktopChatState work started on it runs on the UI thread (Dispatchers.Main
 * is the Swing event thread here) and stops when the application exits.
 */
internal val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

/**
 * The main window's body: the sign-in screen until a session is active, then the chat shell.
 */
@Composable
internal fun windowContent(
    windowState: WindowState,
    trayState: TrayState,
    windowScope: FrameWindowScope,
) {
    // The AWT frame of this window. The tray notifier checks whether it is active, and saving a
    // video is given it as its owner.
    val window = windowScope.window
        FloraTheme(darkTheme = true) {
            val scope = rememberCoroutineScope()
            // The state object is kept next to its delegate so that action classes, which run
            // outside composition, can read and write the same cell that `selectedNav` reads.
            val selectedNavState = remember { mutableStateOf(NavSection.Chats) }
            var selectedNav by selectedNavState
            // Starts from `BackendUrlStore`, with `BuildConfig.BASE_URL` passed in for it to use.
            // Every edit on the login screen is saved back.
            var baseUrl by remember { mutableStateOf(BackendUrlStore.load(BuildConfig.BASE_URL)) }
            // A missing token becomes "", so a blank key is the single test for being signed out,
            // used both below and in the effects.
            var apiKey by remember { mutableStateOf(TokenStore.load().orEmpty()) }
            // Kept as a state object as well as a delegate because `OpenContactChatAction` and
            // `OpenSelfChatAction` write it from a coroutine.
            val selectedSessionIdState = remember { mutableStateOf<String?>(null) }
            var selectedSessionId by selectedSessionIdState
            val showingAiChannelState = remember { mutableStateOf(false) }
            var showingAiChannel by showingAiChannelState
            var infoExpanded by remember { mutableStateOf(false) }
            var managedChatsKind by remember { mutableStateOf(ManagedChatsKind.entries.first()) }
            // When non-null, `HistoryImportDialog` is shown for that session. Dismissing the
            // dialog sets it back to null, which removes the dialog.
            var historyImportSessionId by remember { mutableStateOf<String?>(null) }
            // Lives across recompositions and rebuilt chat states, starting at null, and is handed
            // to `notifyOnNewMessages` on each change of the chat list.
            val chatLastMsgSnapshot = remember { mutableStateOf<Map<String, String?>?>(null) }
            // The email of the sign-in whose key is copied below, kept for the state rebuilt for it.
            var signedInEmail by remember { mutableStateOf<String?>(null) }
            // A new DesktopChatState is built whenever the backend URL or key changes. It runs on
            // appScope, which is cancelled only when the application exits.
            val desktop = remember(baseUrl, apiKey) {
                // The email is carried into the new state only when a key is present, so the state
                // rebuilt after sign-out (blank key) starts with no email.
                DesktopChatState(appScope, baseUrl, apiKey).apply { if (apiKey.isNotBlank()) this.signedInEmail = signedInEmail }
            }

            // This runs during composition. It copies the session token into apiKey only while the
            // key is blank, so it fires once. Changing apiKey also rebuilds desktop through the
            // remember key. The signed-in key is kept by DesktopSessionStore (not TokenStore, which
            // keeps a key typed by hand), so the next start restores it through restoreSession.
            if (apiKey.isBlank() && desktop.authConfig?.apiKey.orEmpty().isNotBlank()) {
                // The email is stored before `apiKey` changes so that the state rebuilt for the
                // new key reads the new email in its `remember` block.
                val floreToken = desktop.authConfig?.apiKey.orEmpty()
                signedInEmail = desktop.signedInEmail
                apiKey = floreToken
            }

            // The loaders run one after another in this order once the key's session has its
            // config (set when the chats load). Signed out with a blank key, the saved session is
            // restored instead and, in a packaged build, QR sign-in starts.
            LaunchedEffect(apiKey, desktop.authConfig) {
                if (apiKey.isNotBlank()) {
                    // Nothing loads until the config arrives. Because `authConfig` is a key of
                    // this effect, the effect runs again once it is set.
                    if (desktop.authConfig == null) return@LaunchedEffect
                    desktop.loadAccountPreferences()
                    desktop.loadAccountSessions()
                } else if (desktop.authConfig == null) {
                    // The session is restored before QR sign-in begins. Both run only while signed
                    // out and with no config.
                    desktop.restoreSession()
                    desktop.beginQrLoginIfPackaged()
                }
            }
            // New incoming messages notify from the tray while the window is inactive. The chat
            // list's changes are collected here, since a window hidden in the tray does not recompose.
            LaunchedEffect(desktop) {
                // The collector lives as long as this `desktop`. A rebuilt state cancels it and
                // starts a new one. `window.isActive` is read again on each emission, not captured
                // once.
                snapshotFlow { desktop.chats }.collect { notifyOnNewMessages(desktop, window.isActive, trayState, chatLastMsgSnapshot) }
            }
            // The user's own contacts and those of each account in the chat list load whenever the
            // Contacts section is shown and again when those accounts change.
            val contactSessionChannels = contactSessionChannelsOf(desktop.chats)
            // `selectedNav` and the channel list are both keys, so switching to a section or a
            // change in the accounts restarts the block. The block gets `selectedNavState` so it
            // can check the section itself.
            LaunchedEffect(
                selectedNav,
                contactSessionChannels,
                block = LoadContactsWhenContactsSelected(desktop, contactSessionChannels, selectedNavState),
            )
            // Composed on every pass, above both the login screen and the shell. Each submit goes
            // through `submitTelegramLogin` with only the one named argument it carries.
            TelegramLoginDialog(
                state = desktop,
                onPhoneSubmit = { desktop.submitTelegramLogin(phoneNumber = it) },
                onCodeSubmit = { desktop.submitTelegramLogin(code = it) },
                onPasswordSubmit = { desktop.submitTelegramLogin(password = it) },
            )
            // The session id is captured here, so the import goes to the account the dialog was
            // opened for even if the selection changes meanwhile.
            historyImportSessionId?.let { sessionId ->
                HistoryImportDialog(
                    sessionId = sessionId,
                    chats = desktop.importableChats,
                    loading = desktop.loadingImportable,
                    importing = desktop.importing,
                    error = desktop.importHistoryError,
                    result = desktop.importResult,
                    onDismiss = { historyImportSessionId = null },
                    onImport = { ids -> desktop.importSelectedChats(sessionId, ids) },
                )
            }
            // `onPickDirectory` calls `pickDirectory` from the click handler, so the UI thread
            // waits until the FX folder dialog closes. `onPickExportFiles` closes this wizard
            // before opening the archive wizard, so the two never show together.
            if (desktop.importWizardOpen) {
                ImportWizardDialog(
                    state = desktop.importWizardState,
                    accounts = desktop.importWizardAccountOptions(),
                    loadingAccounts = desktop.loadingAccountSessions,
                    accountsError = desktop.accountSessionsError,
                    error = desktop.importWizardError,
                    outcome = desktop.importWizardOutcome,
                    onDismiss = remember(desktop) { DismissImportWizardAction(desktop) },
                    onSelectSource = remember(desktop) { SelectImportWizardSourceAction(desktop) },
                    onToggleAccount = remember(desktop) { ToggleImportWizardAccountAction(desktop) },
                    onPickExportFiles = {
                        desktop.dismissImportWizard()
                        desktop.openFcaImportWizard()
                    },
                    onSelectContents = remember(desktop) { SelectImportWizardContentsAction(desktop) },
                    onPickDirectory = { desktop.setImportWizardDirectory(pickDirectory("Choose a folder")) },
                    onPasswordChange = { desktop.setImportWizardPassword(it) },
                    onPasswordAgainChange = { desktop.setImportWizardPassword(it, true) },
                    onBack = remember(desktop) { BackImportWizardStepAction(desktop) },
                    onNext = remember(desktop) { AdvanceImportWizardAction(desktop) },
                    onOpenFolder = { desktop.importWizardState.saveDirectory?.let { openFolder(File(it)) } },
                )
            }
            // Picking a directory blocks the UI thread the same way. A cancelled pick yields null,
            // and `let` then skips loading.
            if (desktop.telegramImportWizardOpen) {
                TelegramImportWizardDialog(
                    step = desktop.telegramImportStep,
                    exportDirPath = desktop.telegramImportDir,
                    parsing = desktop.telegramImportParsing,
                    parseError = desktop.telegramImportParseError,
                    parsedChat = desktop.telegramImportChat,
                    selectedSelfFromId = desktop.telegramImportSelfFromId,
                    sessions = desktop.accountSessions,
                    loadingSessions = desktop.loadingAccountSessions,
                    sessionsError = desktop.accountSessionsError,
                    targetSessionId = desktop.telegramImportTargetSessionId,
                    uploading = desktop.telegramImportUploading,
                    uploadError = desktop.telegramImportError,
                    quotaError = desktop.telegramImportQuotaError,
                    uploadResult = desktop.telegramImportResult,
                    onDismiss = remember(desktop) { DismissTelegramImportWizardAction(desktop) },
                    onPickDirectory = { pickDirectory()?.let { desktop.loadTelegramExportDirectory(it) } },
                    onSelectSelf = remember(desktop) { SelectTelegramImportSelfAction(desktop) },
                    onAdvanceToSessions = remember(desktop) { AdvanceTelegramImportToSessionsAction(desktop) },
                    onSelectSession = remember(desktop) { SelectTelegramImportSessionAction(desktop) },
                    onAdvanceToConfirm = remember(desktop) { AdvanceTelegramImportToConfirmAction(desktop) },
                    onBack = remember(desktop) { BackTelegramImportStepAction(desktop) },
                    onConfirmUpload = remember(desktop) { ConfirmTelegramImportAction(desktop) },
                )
            }
            // Remembered per `desktop` and defined before the archive dialog, whose links call
            // them after closing the archive wizard so that only one wizard is open.
            val openImportWizard = remember(desktop) { OpenImportWizardCallback(desktop) }
            val openTelegramImportWizard = remember(desktop) { OpenTelegramImportWizardCallback(desktop) }
            if (desktop.fcaImportWizardOpen) {
                // A cancelled or failed pick passes an empty list to `setFcaImportFiles`.
                FcaImportWizardDialog(
                    step = desktop.fcaImportStep,
                    fileNames = desktop.fcaImportFileNames,
                    opening = desktop.fcaImportOpening,
                    openError = desktop.fcaImportError,
                    result = desktop.fcaImportResult,
                    onDismiss = remember(desktop) { DismissFcaImportWizardAction(desktop) },
                    onPickFiles = { desktop.setFcaImportFiles(pickFcaArchiveFiles()) },
                    onAdvanceToCredential = remember(desktop) { AdvanceFcaImportToCredentialAction(desktop) },
                    onBack = remember(desktop) { BackFcaImportStepAction(desktop) },
                    onOpen = remember(desktop) { OpenPickedFcaArchiveAction(desktop) },
                    onOpenExportWizard = {
                        desktop.dismissFcaImportWizard()
                        openImportWizard()
                    },
                    onOpenTelegramImport = {
                        desktop.dismissFcaImportWizard()
                        openTelegramImportWizard()
                    },
                )
            }
            // The login screen stays up while either part is missing. With a key set but no config
            // yet, it is still shown until the config arrives.
            if (desktop.authConfig == null || apiKey.isBlank()) {
                DesktopLoginScreen(
                    state = desktop,
                    baseUrl = baseUrl,
                    onBaseUrlChange = {
                        baseUrl = it
                        BackendUrlStore.save(it)
                    },
                    apiKey = apiKey,
                    onApiKeyChange = {
                        apiKey = it
                        TokenStore.save(it)
                    },
                    onFloreIdSignIn = { id, password -> desktop.signInWithFloreId(id, password) },
                    emailStep = desktop.emailOtpSent,
                    emailLoading = desktop.loadingChats,
                    emailError = desktop.loginError,
                    onRequestEmailCode = {
                        desktop.sendEmailLoginCode(it)
                    },
                    onEmailOtpSignIn = { email, otp -> desktop.signInWithEmailOtp(email, otp) },
                    error = desktop.loginError,
                )
            } else {
                // Shown only with both a key and a config. Signing out blanks the key, which
                // rebuilds `desktop` and swaps this for the login screen.
                DesktopChatShell(
                    state = desktop,
                    selectedSessionId = selectedSessionId,
                    onSelectedSessionIdChange = {
                        showingAiChannel = false
                        selectedSessionId = it
                    },
                    selectedNav = selectedNav,
                    onSelectedNavChange = { selectedNav = it },
                    showingAiChannel = showingAiChannel,
                    onShowingAiChannelChange = { showingAiChannel = it },
                    apiKey = apiKey,
                    onChatSelected = { chat ->
                        desktop.selectedChat = desktop.chats.firstOrNull { it.chatId == chat.chatId } ?: chat
                    },
                    onChatOpened = onChatOpened@{ chat ->
                        if (chat.chatId == "__self_chat__") {
                            // The self-chat entry is opened through a suspend action in the
                            // composition's scope, so the coroutine is cancelled if this screen
                            // leaves composition.
                            scope.launch { openSelfChatAction(desktop, chat) }
                        } else {
                            // The matching instance already in `desktop.chats` is preferred over
                            // the passed one. Only when no chat has the same `chatId` is the
                            // passed object used.
                            desktop.selectedChat = desktop.chats.firstOrNull { it.chatId == chat.chatId } ?: chat
                        }
                    },
                    onChatBlocked = { chat ->
                        desktop.selectedChat = desktop.chats.firstOrNull { it.chatId == chat.chatId } ?: chat
                        desktop.setChatBlocked(true)
                    },
                    managedChatsKind = managedChatsKind,
                    onManagedChatsKindChanged = { kind ->
                        managedChatsKind = kind
                        desktop.loadManagedChats()
                    },
                    onContactSelected = { contact ->
                        scope.launch {
                            // The action object is built and called at once inside the coroutine.
                            // It gets the state cells so it can switch session, AI channel and
                            // section.
                            OpenContactChatAction(desktop, contact, selectedSessionIdState, showingAiChannelState, selectedNavState)()
                        }
                    },
                    onPinnedMessageOpened = {
                        desktop.openPinnedMessage(it)
                    },
                    onVideoSave = { message -> desktop.saveVideoFromChat(message, window) },
                    onPickFile = FilePicker,
                    onSignedOut = {
                        signedInEmail = null
                        apiKey = ""
                        TokenStore.save("")
                    },
                    infoExpanded = infoExpanded,
                    onInfoExpandedChange = { infoExpanded = it },
                    // The chat tone is loaded before the info panel opens.
                    onInfoToggle = {
                        if (!infoExpanded) desktop.loadChatTone()
                    },
                    // The self chat of the selected account, or the user's own Flore chat.
                    onOpenSelfChat = {
                        val selfChannel = desktop.accountSessions.firstOrNull { it.sessionId == selectedSessionId }?.channelType ?: "flore"
                        scope.launch { OpenSelfChatAction(desktop, selfChannel, selectedSessionIdState, showingAiChannelState, selectedNavState)() }
                    },
                    // The history import of the account the user chose, opened when they ask for it.
                    onOpenHistoryImport = { sessionId ->
                        historyImportSessionId = sessionId
                        desktop.loadImportableChats(sessionId)
                    },
                )
            }
        }
}

/**
 * Opens a JavaFX file chooser with All files, Images and Videos filters and waits for the choice.
 * It returns null when the dialog is cancelled or throws. A chosen file goes through
 * `readPickedFile`, whose checks can throw.
 */
internal fun pickFile(): PickedMedia? {
    // `Platform.runLater` throws if the JavaFX toolkit is not running, so this call comes before
    // it.
    FxToolkit.ensure()
    val fileFuture = CompletableFuture<File?>()
    Platform.runLater {
        try {
            val chooser = FileChooser().apply {
                title = "Choose an image or file"
                extensionFilters.addAll(
                    FileChooser.ExtensionFilter("All files", "*.*"),
                    FileChooser.ExtensionFilter("Images", "*.png", "*.jpg", "*.jpeg", "*.gif", "*.webp"),
                    FileChooser.ExtensionFilter("Videos", "*.mp4", "*.mov", "*.mkv", "*.webm", "*.avi"),
                )
            }
            fileFuture.complete(chooser.showOpenDialog(null))
        } catch (error: Throwable) {
            // Completing with null on any error keeps the `get` below from waiting forever when
            // the chooser fails.
            fileFuture.complete(null)
        }
    }
    // Blocks the calling thread until the FX thread completes the future.
    val file = fileFuture.get() ?: return null
    return readPickedFile(file)
}

/** The picked [file] as media to send: a video by its path, anything else read in (at most 5 MB). */
internal fun readPickedFile(file: File): PickedMedia {
    // `probeContentType` may return null when the type is unknown. That case falls back to a
    // generic binary type, which maps to "document".
    val mime = Files.probeContentType(file.toPath()) ?: "application/octet-stream"
    val mediaType = when {
        mime.startsWith("image/") -> "image"
        mime.startsWith("video/") -> "video"
        mime.startsWith("audio/") -> "audio"
        else -> "document"
    }
    if (mediaType == "video") {
        // Videos are not read into memory or size-checked: the base64 field is "" and the `File`
        // is passed along instead.
        return PickedMedia("video", "", mime, file.name, file)
    }
    val bytes = file.readBytes()
    // An empty file fails here with `IllegalStateException` rather than being sent.
    check(bytes.isNotEmpty()) { "File is empty." }
    // Whole megabytes are shown by integer division, so 5,500,000 bytes fails the check but reads
    // as "5 MB", and 7,340,032 bytes reads as "7 MB".
    check(bytes.size <= MAX_MEDIA_BYTES) { "File too large (${bytes.size / 1024 / 1024} MB). Max 5 MB." }
    // Base64 grows the data by a third, so a file at the 5 MB limit becomes about 6.99 million
    // characters.
    val base64 = Base64.getEncoder().encodeToString(bytes)
    return PickedMedia(mediaType, base64, mime, file.name)
}

/**
 * 5 × 1024 × 1024 = 5,242,880 bytes. Files of exactly this size pass.
 */
const val MAX_MEDIA_BYTES = 5 * 1024 * 1024

private fun openFolder(directory: File) {
    // Does nothing where `Desktop` is unsupported. `runCatching` swallows any failure to open, so
    // the caller gets no error.
    runCatching { if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(directory) }
}

/**
 * Blocks the caller the same way as `pickFile`. It returns null on cancel or error. The default
 * title is used by the Telegram wizard, and the export wizard passes its own.
 */
private fun pickDirectory(title: String = "Choose the Telegram export directory"): File? {
    FxToolkit.ensure()
    val directory = CompletableFuture<File?>()
    Platform.runLater {
        try {
            val chooser = DirectoryChooser().also { it.title = title }
            directory.complete(chooser.showDialog(null))
        } catch (error: Throwable) {
            directory.complete(null)
        }
    }
    return directory.get()
}

/** Opens a native file picker for one or more `.fca` archive volumes. */
private fun pickFcaArchiveFiles(): List<File> {
    FxToolkit.ensure()
    val files = CompletableFuture<List<File>>()
    Platform.runLater {
        try {
            val chooser = FileChooser().apply {
                title = "Choose every .fca volume of one archive"
                extensionFilters.add(FileChooser.ExtensionFilter("Flore Chat archive", "*.fca"))
            }
            // `showOpenMultipleDialog` returns null when nothing is chosen, which becomes an empty
            // list. Callers therefore never get null.
            files.complete(chooser.showOpenMultipleDialog(null).orEmpty())
        } catch (error: Throwable) {
            files.complete(emptyList())
        }
    }
    return files.get()
}

// Read and write helpers for the Compose state cells the main screen delegates to,
// plus a coroutine routine that reloads media usage on the IO dispatcher.
private fun getApiKey(apiKeyState: MutableState<String>): String = apiKeyState.value

/**
 * Each helper reads or writes `.value` directly, so writes trigger recomposition exactly as the
 * delegated properties do.
 */
private fun setApiKey(apiKeyState: MutableState<String>, value: String) {
    apiKeyState.value = value
}

/**
 * Takes a non-null `MutableState<String>`, so it cannot be passed the nullable
 * `selectedSessionIdState` held in `windowContent`.
 */
fun getSelectedSessionId(selectedSessionIdState: MutableState<String>): String = selectedSessionIdState.value

fun setSelectedSessionId(selectedSessionIdState: MutableState<String>, value: String) {
    selectedSessionIdState.value = value
}

private fun getShowingAiChannel(showingAiChannelState: MutableState<Boolean>): Boolean = showingAiChannelState.value

fun setShowingAiChannel(showingAiChannelState: MutableState<Boolean>, value: Boolean) {
    showingAiChannelState.value = value
}

private fun getHistoryImportSessionId(historyImportSessionIdState: MutableState<String>): String =
    historyImportSessionIdState.value

fun setHistoryImportSessionId(historyImportSessionIdState: MutableState<String>, value: String) {
    historyImportSessionIdState.value = value
}

fun getSelectedNav(selectedNavState: MutableState<NavSection>): NavSection = selectedNavState.value

fun setSelectedNav(selectedNavState: MutableState<NavSection>, value: NavSection) {
    selectedNavState.value = value
}

private fun getInfoExpanded(infoExpandedState: MutableState<Boolean>): Boolean = infoExpandedState.value

private fun setInfoExpanded(infoExpandedState: MutableState<Boolean>, value: Boolean) {
    infoExpandedState.value = value
}

private fun getConversationSearchRequest(conversationSearchRequestState: MutableState<Int>): Int =
    conversationSearchRequestState.value

private fun setConversationSearchRequest(conversationSearchRequestState: MutableState<Int>, value: Int) {
    conversationSearchRequestState.value = value
}

private fun getMediaUsage(mediaUsageState: MutableState<MediaUsage>): MediaUsage = mediaUsageState.value

private fun setMediaUsage(mediaUsageState: MutableState<MediaUsage>, value: MediaUsage) {
    mediaUsageState.value = value
}

private fun getManagedChatsKind(managedChatsKindState: MutableState<ManagedChatsKind>): ManagedChatsKind =
    managedChatsKindState.value

private fun setManagedChatsKind(managedChatsKindState: MutableState<ManagedChatsKind>, value: ManagedChatsKind) {
    managedChatsKindState.value = value
}

fun getChatLastMsgSnapshot(chatLastMsgSnapshotState: MutableState<Map<String, String?>?>): Map<String, String?>? =
    chatLastMsgSnapshotState.value

fun setChatLastMsgSnapshot(chatLastMsgSnapshotState: MutableState<Map<String, String?>?>, value: Map<String, String?>) {
    chatLastMsgSnapshotState.value = value
}

/**
 * `loadMediaUsage` runs on the IO dispatcher. The result is written back on the given scope's own
 * dispatcher, so the state is set off the IO thread.
 */
fun refreshMediaUsage(scope: CoroutineScope, mediaUsageState: MutableState<MediaUsage>) {
    scope.launch { setMediaUsage(mediaUsageState, withContext(Dispatchers.IO) { loadMediaUsage() }) }
}

private fun isWindowVisible(windowVisible: MutableState<Boolean>) = windowVisible.value

private fun setWindowVisible(
    windowVisible: MutableState<Boolean>,
    visible: Boolean,
) {
    windowVisible.value = visible
}

/**
 * Clearing `isMinimized` as well as setting visible means the tray's "Show" also brings back a
 * window that was minimized rather than hidden.
 */
internal fun showWindow(
    windowState: WindowState,
    windowVisible: MutableState<Boolean>,
) {
    setWindowVisible(windowVisible, true)
    windowState.isMinimized = false
}

@Composable
private fun MenuScope.trayMenu(
    application: ApplicationScope,
    windowState: WindowState,
    windowVisible: MutableState<Boolean>,
) {
    // "Show" restores the window. "Quit" is the only menu path that ends the app, since closing
    // the window only hides it.
    Item("Show", onClick = { showWindow(windowState, windowVisible) })
    Item("Quit", onClick = { application.exitApplication() })
}

@Composable
private fun mainWindow(
    localUpdate: DesktopLocalUpdateRequest?,
    windowState: androidx.compose.ui.window.WindowState,
    trayState: androidx.compose.ui.window.TrayState,
    windowScope: androidx.compose.ui.window.FrameWindowScope,
) {
    // Keyed on the request, so the install step runs once when the window first composes, even
    // when the request is null, and not on each recomposition.
    LaunchedEffect(localUpdate) {
        installLocalUpdate(localUpdate)
    }

    // `windowContent` applies `FloraTheme` inside this `MaterialTheme`, so the inner theme
    // overrides it within the window.
    MaterialTheme {
        windowContent(windowState, trayState, windowScope)
    }
}

/**
 * The `application` block stays alive until `exitApplication` is called, even while the window is
 * hidden.
 */
fun main(args: Array<String>) = application {
    val localUpdate = parseDesktopLocalUpdateArgs(args)
    // Stores this application's exit function where `DesktopUpdateQuit` holds it, so code using
    // that object can end the app.
    DesktopUpdateQuit.exit = ::exitApplication
    // The window opens at 1500 × 860 dp.
    val windowState = rememberWindowState(
        size = DpSize(1500.dp, 860.dp),
    )
    val trayState = rememberTrayState()
    // Remembered so that the resource is decoded once, not on every recomposition. The same
    // painter serves as both tray and window icon.
    val trayIcon = remember { floreTrayIcon() }
    // Starts true so the window is shown at launch. Close, tray "Show" and the tray action all
    // change only this flag.
    val windowVisible = remember { mutableStateOf(true) }

    Tray(
        icon = trayIcon,
        state = trayState,
        tooltip = "Flore Chat",
        onAction = { showWindow(windowState, windowVisible) },
        menu = { trayMenu(this@application, windowState, windowVisible) },
    )

    // Closing the window only hides it; the app keeps running in the tray.
    Window(
        onCloseRequest = { setWindowVisible(windowVisible, false) },
        state = windowState,
        visible = isWindowVisible(windowVisible),
        title = "Flore Chat Desktop (Beta)",
        icon = trayIcon,
    ) {
        mainWindow(localUpdate, windowState, trayState, this)
    }
}

/**
 * The local installer named on the command line as `--install-update <path> --sha256 <hex>`, or
 * null when the arguments do not name both.
 */
internal fun parseDesktopLocalUpdateArgs(args: Array<String>): DesktopLocalUpdateRequest? {
    // `indexOf` finds the first occurrence, and the value is the next argument. For
    // `--install-update setup.msi --sha256 ab12` this gives path `setup.msi` and hash `ab12`. A
    // flag that comes last yields null through `getOrNull`.
    val path = args.indexOf("--install-update").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val sha256 = args.indexOf("--sha256").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    // A missing or blank value for either flag returns null. For example, `--install-update
    // setup.msi` alone, without a hash, is ignored.
    return if (path.isNullOrBlank() || sha256.isNullOrBlank()) null else DesktopLocalUpdateRequest(path, sha256)
}

/** The tray and window icon, read from the `appicon.png` resource. */
internal fun floreTrayIcon(): Painter = BitmapPainter(
    checkNotNull(Thread.currentThread().contextClassLoader.getResourceAsStream("appicon.png")) {
        "appicon.png resource is missing"
    }.use(::loadImageBitmap),
)
