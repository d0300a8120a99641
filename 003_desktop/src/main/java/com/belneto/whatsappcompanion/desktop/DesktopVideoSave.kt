/*
 * Saves a chat video to a file the user picks. A server check decides whether to go on. The media
 * is then fetched to a local file, and its first bytes help build the suggested name. Next the
 * user chooses a target, and the data is streamed into a sibling ".part" file that is then moved
 * over that target. saveVideoFromChat runs this in the chat state's scope and turns the result
 * into status text, while saveVideoOffered decides whether the action is shown at all.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import java.awt.Window
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// When set, replaces the default media fetch used for saving videos.
internal var videoSaveSourceOverride: (suspend (AuthConfig, ChatMessage) -> File?)? = null

/**
 * The override is read on every call, so setting or clearing it takes effect on the next save.
 */
internal fun videoSaveSource(): suspend (AuthConfig, ChatMessage) -> File? =
    videoSaveSourceOverride ?: { config, message ->
        DesktopMediaStore.fetchAndStore(config, message)
    }

internal suspend fun saveVideoAs(
    config: AuthConfig?,
    message: ChatMessage,
    owner: Window?,
    chatName: String = "",
    checker: (AuthConfig, ChatMessage) -> MediaServerCheck = { auth, item -> checkMediaOnServer(auth, item) },
    source: (suspend (AuthConfig, ChatMessage) -> File?)? = null,
    chooser: ((Window?, String) -> File?)? = null,
    copyToPart: (File, File) -> File = { src, chosen -> streamCopyToPart(src, chosen) },
    onGone: (ChatMessage) -> Unit = ::deleteMediaLocalCopies,
): VideoSaveResult {
    // The check runs before any fetch. Gone deletes local copies, while Unknown and AuthRevoked
    // both end as Unknown without touching disk.
    when (runViewerServerCheck(checker, config, message)) {
        MediaServerCheck.Gone -> {
            onGone(message)
            return VideoSaveResult.Gone
        }
        is MediaServerCheck.Unknown, MediaServerCheck.AuthRevoked -> return VideoSaveResult.Unknown
        MediaServerCheck.Present -> Unit
    }

    // This is declared outside the IO block so the catch below can remove a partial file.
    var part: File? = null
    return try {
        withContext(Dispatchers.IO) {
            // A null config that got past the check still yields Unknown here.
            val auth = config ?: return@withContext VideoSaveResult.Unknown
            val fetch = source ?: videoSaveSource()
            val src = fetch(auth, message) ?: return@withContext VideoSaveResult.Failed
            // Leading bytes of the file are passed on for building the suggested name.
            val head = ByteArray(16)
            FileInputStream(src).use { input ->
                var filled = 0
                // A single read may return fewer bytes, so the loop keeps reading until 16 bytes
                // arrive or the stream ends. A file shorter than 16 bytes leaves the rest of head
                // unfilled.
                while (filled < head.size) {
                    val count = input.read(head, filled, head.size - filled)
                    if (count <= 0) break
                    filled += count
                }
            }
            val fileName = defaultExportFileName(
                chatName = chatName,
                messageTimestamp = message.messageTimestamp,
                mimeType = message.media?.mimeType,
                headBytes = head,
            )
            val chosen = (chooser ?: ::chooseOriginalSaveFile)(owner, fileName)
                ?: return@withContext VideoSaveResult.Cancelled

            // This is set before copying, using the same name streamCopyToPart writes, so a copy
            // that throws midway still leaves a path to delete.
            part = File(chosen.parentFile, "${chosen.name}.part")
            val copied = copyToPart(src, chosen)
            // REPLACE_EXISTING lets an existing file at the chosen path be overwritten by the
            // finished copy.
            Files.move(copied.toPath(), chosen.toPath(), StandardCopyOption.REPLACE_EXISTING)
            VideoSaveResult.Saved
        }
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        // runCatching keeps a failed delete from replacing the Failed result with a new exception.
        runCatching { part?.delete() }
        VideoSaveResult.Failed
    }
}

/**
 * The output goes next to the chosen file, so "clip.mp4" is copied into "clip.mp4.part". The
 * returned file is what saveVideoAs moves into place.
 */
internal fun streamCopyToPart(
    source: File,
    chosen: File,
    openInput: (File) -> InputStream = { FileInputStream(it) },
): File {
    val part = File(chosen.parentFile, "${chosen.name}.part")
    openInput(source).use { input ->
        FileOutputStream(part).use { output -> input.copyTo(output) }
    }
    return part
}

fun DesktopChatState.saveVideoFromChat(message: ChatMessage, owner: Window?): Job {
    val strings = desktopMediaViewerStrings(accountPreferences?.uiLanguage)
    val savingText = strings.saving
    // The saving text is stored so the finish step can tell whether anything changed status
    // meanwhile.
    status = savingText
    return scope.launch {
        val result = saveVideoAs(
            config = authConfig,
            message = message,
            owner = owner,
            chatName = selectedChat?.displayTitle().orEmpty(),
            checker = this@saveVideoFromChat.viewerServerChecker(),
            onGone = mediaLocalCopyDeleter ?: ::deleteMediaLocalCopies,
        )
        val statusText = videoSaveStatusText(result, strings)
        // The result is written only if status still shows the saving text, so a newer message set
        // during the save is kept.
        if (status == savingText) status = statusText
    }
}

internal fun isVideoMessage(message: ChatMessage): Boolean {
    val media = message.media ?: return false
    // Both comparisons ignore case, so a "Document" with MIME type "VIDEO/MP4" counts as a video.
    return media.type.lowercase() == "video" ||
        (media.type.lowercase() == "document" && media.mimeType?.lowercase()?.startsWith("video/") == true)
}

internal fun saveVideoOffered(message: ChatMessage): Boolean {
    if (!isVideoMessage(message)) return false
    if (message.isViewOnce || message.readOnly) return false
    val media = message.media
    // Media flagged as unavailable on the server hides the action.
    if (media != null && !media.availableOnServer) return false
    return true
}

internal fun videoSaveStatusText(result: VideoSaveResult, strings: DesktopMediaViewerStrings): String =
    when (result) {
        // Saved and Cancelled both clear the status, with no message shown.
        VideoSaveResult.Saved, VideoSaveResult.Cancelled -> ""
        VideoSaveResult.Gone -> strings.videoGone
        VideoSaveResult.Unknown -> strings.videoUnknown
        VideoSaveResult.Failed -> strings.saveFailed
    }
