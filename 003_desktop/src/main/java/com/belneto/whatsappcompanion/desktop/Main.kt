package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import java.awt.Desktop
import java.io.File
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.CompletableFuture
import javafx.application.Platform
import javafx.stage.DirectoryChooser
import javafx.stage.FileChooser
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * appScope is cancelled before exit so DesktopChatState work started on it stops with the window.
 */
fun main(args: Array<String>) = application {
    Window(
        onCloseRequest = {
            appScope.cancel()
            exitApplication()
        },
        title = "Florence",
        state = rememberWindowState(
            placement = WindowPlacement.Maximized,
            position = WindowPosition(Alignment.Center),
        ),
    ) {
        FloraTheme(darkTheme = true) {
            val scope = rememberCoroutineScope()
            var selectedNav by remember { mutableStateOf(NavSection.Chats) }
            var baseUrl by remember { mutableStateOf(BackendUrlStore.load(BuildConfig.BASE_URL)) }
            var apiKey by remember { mutableStateOf(TokenStore.load().orEmpty()) }
            var selectedSessionId by remember { mutableStateOf<String?>(null) }
            var showingAiChannel by remember { mutableStateOf(false) }
            var infoExpanded by remember { mutableStateOf(false) }
            var managedChatsKind by remember { mutableStateOf(ManagedChatsKind.entries.first()) }
            // A new DesktopChatState is built whenever the backend URL or key changes. It runs on
            // appScope, which is cancelled only when the window closes.
            val desktop = remember(baseUrl, apiKey) {
                DesktopChatState(appScope, baseUrl, apiKey)
            }
            // Keyed like the state above, so the replaced instance's live streams are stopped
            // before the new one takes over.
            DisposableEffect(baseUrl, apiKey, desktop) {
                onDispose {
                    desktop.stopLive()
                    desktop.stopSelfChatLive()
                    desktop.stopPremiumLive()
                }
            }

            // This runs during composition. It copies the session token into apiKey only while the
            // key is blank, so it fires once. Changing apiKey also rebuilds desktop through the
            // remember key.
            if (apiKey.isBlank() && desktop.activeSessionToken.isNotBlank()) {
                val floreToken = desktop.activeSessionToken
                apiKey = floreToken
                TokenStore.save(floreToken)
            }

            // The loaders run one after another in this order and restart on every key change. A
            // blank key loads nothing.
            LaunchedEffect(apiKey) {
                if (apiKey.isNotBlank()) {
                    desktop.loadAuthInfo()
                    desktop.loadSignupInfo()
                    desktop.probeGeminiKey()
                    desktop.loadGeminiModel()
                    desktop.loadSessions()
                    desktop.loadAiNotification()
                    desktop.loadLatestRelease()
                    desktop.bootSelfChatSessionIfNeeded()
                }
            }
            LaunchedEffect(desktop.manualSelfSessionOpen) {
                if (desktop.snapshot.isSelfSession && desktop.manualSelfSessionOpen && desktop.activeSessionToken.isNotBlank()) {
                    desktop.openSession(desktop.activeSessionToken)
                }
            }

            // Sync restarts when the token or account changes. A blank token stops the live stream
            // instead.
            LaunchedEffect(desktop.activeSessionToken, desktop.snapshot.accountId) {
                val token = desktop.activeSessionToken
                if (token.isNotBlank()) {
                    desktop.startBackgroundSync(token, desktop.snapshot.accountId)
                } else {
                    desktop.stopLive()
                }
            }
            LaunchedEffect(selectedSessionId) {
                val sessionId = selectedSessionId
                if (sessionId != null) {
                    // The open chat is closed before the new session's contacts and groups load.
                    desktop.closeChatForGroupViews()
                    desktop.refreshContacts(sessionId)
                    desktop.refreshGroups(sessionId)
                }
            }
            // Lists are fetched only when empty, so switching tabs does not refetch.
            LaunchedEffect(selectedNav) {
                if (selectedNav == NavSection.Contacts) {
                    val sessionId = selectedSessionId
                    if (sessionId != null && desktop.contacts.isEmpty()) desktop.refreshContacts(sessionId)
                }
                if (selectedNav == NavSection.Groups) {
                    val sessionId = selectedSessionId
                    if (sessionId != null && desktop.groups.isEmpty()) desktop.refreshGroups(sessionId)
                }
            }
            TelegramLoginDialog(
                state = desktop,
                onPhoneSubmit = { desktop.submitTelegramLogin(phone = it) },
                onCodeSubmit = { desktop.submitTelegramLogin(code = it) },
                onPasswordSubmit = { desktop.submitTelegramLogin(password = it) },
            )
            selectedSessionId?.let { sessionId ->
                HistoryImportDialog(
                    state = desktop,
                    onImport = { ids -> desktop.importSelectedChats(sessionId, ids) },
                )
            }
            ImportWizardDialog(
                state = desktop,
                onPasswordChange = { desktop.setImportWizardPassword(it) },
                onConfirmPasswordChange = { desktop.setImportWizardPassword(it, true) },
            )
            // The login screen stays up until there is both an active session and a non-blank key.
            if (!desktop.hasActiveSession || apiKey.isBlank()) {
                DesktopLoginScreen(
                    baseUrl = baseUrl,
                    onBaseUrlChange = {
                        baseUrl = it
                    },
                    apiKey = apiKey,
                    onApiKeyChange = { apiKey = it },
                    onFloreIdSignIn = { id, password -> desktop.signInWithFloreId(id, password) },
                    emailStep = desktop.emailStep,
                    emailLoading = desktop.emailLoading,
                    emailError = desktop.emailError,
                    emailPasswordHash = desktop.emailPasswordHash,
                    onRequestEmailCode = {
                        desktop.sendEmailLoginCode(it)
                    },
                    onEmailOtpSignIn = { email, otp -> desktop.signInWithEmailOtp(email, otp) },
                    error = desktop.error,
                )
            } else {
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
                            scope.launch { desktop.selfChatOpen(chat) }
                        } else {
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
                        scope.launch { desktop.openContactChat(contact) { showingAiChannel = false; selectedSessionId = it }; selectedNav = NavSection.Chats }
                    },
                    onPinnedMessageOpened = {
                        desktop.openPinnedMessage(it)
                    },
                    onVideoSave = { message -> desktop.saveVideoFromChat(message, window) },
                    infoExpanded = infoExpanded,
                    onInfoExpandedChange = { infoExpanded = it },
                    // The chat tone is loaded before the info panel opens.
                    onInfoToggle = {
                        if (!infoExpanded) desktop.loadChatTone()
                    },
                )
            }
        }
    }
}

/**
 * Blocks the caller until the JavaFX dialog closes. The dialog runs through Platform.runLater, so
 * calling this on the JavaFX thread would wait forever on the future.
 */
private fun pickFile(): PickedMedia? {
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
            // Any failure completes the future with null, the same as a cancelled dialog, so the
            // get() below never hangs.
            fileFuture.complete(null)
        }
    }
    val file = fileFuture.get() ?: return null
    // probeContentType may return null. That falls back to application/octet-stream, which maps to
    // "document".
    val mime = Files.probeContentType(file.toPath()) ?: "application/octet-stream"
    val mediaType = when {
        mime.startsWith("image/") -> "image"
        mime.startsWith("video/") -> "video"
        mime.startsWith("audio/") -> "audio"
        else -> "document"
    }
    // Videos are never read into memory or size-checked. Only the File is passed on, with empty
    // base64.
    if (mediaType == "video") {
        return PickedMedia("video", "", mime, file.name, file)
    }
    val bytes = file.readBytes()
    // check throws IllegalStateException, so an empty or oversized file reaches the caller as an
    // exception rather than null.
    check(bytes.isNotEmpty()) { "File is empty." }
    // The size shown uses integer division, so 12,000,000 bytes reads as 11 MB.
    check(bytes.size <= MAX_MEDIA_BYTES) { "File too large (${bytes.size / 1024 / 1024} MB). Max 5 MB." }
    val base64 = Base64.getEncoder().encodeToString(bytes)
    return PickedMedia(mediaType, base64, mime, file.name)
}

/**
 * 5,242,880 bytes.
 */
const val MAX_MEDIA_BYTES = 5 * 1024 * 1024

private fun openFolder(directory: File) {
    // This does nothing when Desktop is unsupported, and failures to open are ignored.
    runCatching { if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(directory) }
}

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
    // Returns null when the dialog is cancelled or fails.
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
            // showOpenMultipleDialog returns null on cancel, which becomes an empty list.
            files.complete(chooser.showOpenMultipleDialog(null).orEmpty())
        } catch (error: Throwable) {
            files.complete(emptyList())
        }
    }
    return files.get()
}
