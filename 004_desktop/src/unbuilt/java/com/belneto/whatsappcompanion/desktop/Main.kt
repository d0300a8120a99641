package com.belneto.whatsappcompanion.desktop

import androidx.compose.ui.res.painterResource
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import java.awt.Desktop
import java.io.File
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.CompletableFuture
import javafx.application.Platform
import javafx.stage.DirectoryChooser
import javafx.stage.FileChooser

fun main() = application {
    Window(
        onCloseRequest = ::exitApplication,
        title = "Flore Chat",
        icon = painterResource("appicon.png")
    ) {
        FloraTheme {
            FloraApp()
        }
    }
}

/** Largest non-video file [pickFile] accepts for inline (base64) upload. */
private const val MAX_MEDIA_BYTES = 5 * 1024 * 1024

/**
 * Native file picker (JavaFX `FileChooser`). Returns the chosen file as upload-ready media, or null
 * if cancelled. Throws if the file is empty or over-sized so the caller can surface a readable
 * message. Blocks the calling thread while the dialog is open — call it off the UI thread.
 */
private fun pickFile(): PickedMedia? {
    FxToolkit.ensure()
    val future = CompletableFuture<File?>()
    // The dialog must be built and shown on the JavaFX application thread; the future hands the
    // chosen file back to this blocked caller.
    Platform.runLater {
        try {
            future.complete(
                FileChooser().apply {
                    title = "Choose an image or file"
                    extensionFilters.addAll(
                        FileChooser.ExtensionFilter("All files", "*.*"),
                        FileChooser.ExtensionFilter("Images", "*.png", "*.jpg", "*.jpeg", "*.gif", "*.webp"),
                        FileChooser.ExtensionFilter("Videos", "*.mp4", "*.mov", "*.mkv", "*.webm", "*.avi"),
                    )
                }.showOpenDialog(null)
            )
        } catch (_: Throwable) {
            // Complete even on failure, or future.get() below would wait forever.
            future.complete(null)
        }
    }
    val file = future.get() ?: return null
    // probeContentType can return null for unknown extensions, so such files fall through to
    // "document".
    val mime = Files.probeContentType(file.toPath()) ?: "application/octet-stream"
    val type = when {
        mime.startsWith("image/") -> "image"
        mime.startsWith("video/") -> "video"
        mime.startsWith("audio/") -> "audio"
        else -> "document"
    }
    // Videos are passed by path instead of being read and inlined as base64.
    if (type == "video") return PickedMedia(type = "video", data = "", mime = mime, name = file.name, path = file)
    val bytes = file.readBytes()
    if (bytes.isEmpty()) error("File is empty.")
    // Integer division rounds down: 5,500,000 bytes is over the 5,242,880 limit yet the message
    // says "5 MB".
    if (bytes.size > MAX_MEDIA_BYTES) error("File too large (${bytes.size / 1024 / 1024} MB). Max 5 MB.")
    return PickedMedia(type, Base64.getEncoder().encodeToString(bytes), mime, file.name)
}

private fun openFolder(directory: File) {
    // Failure to open the folder is ignored, and unsupported desktops do nothing.
    runCatching { if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(directory) }
}

/**
 * Native directory picker (JavaFX `DirectoryChooser`). Blocks the calling thread while the dialog is
 * open — call it off the UI thread. Returns null if cancelled.
 */
private fun pickDirectory(title: String = "Choose the Telegram export directory"): File? {
    FxToolkit.ensure()
    val future = CompletableFuture<File?>()
    Platform.runLater {
        try {
            future.complete(DirectoryChooser().apply { this.title = title }.showDialog(null))
        } catch (_: Throwable) {
            future.complete(null)
        }
    }
    return future.get()
}

/** Native multi-file picker for the `.fca` volumes of one Flore Chat archive. Blocks like [pickDirectory]. */
private fun pickFcaArchiveFiles(): List<File> {
    FxToolkit.ensure()
    val future = CompletableFuture<List<File>>()
    Platform.runLater {
        try {
            future.complete(
                FileChooser().apply {
                    title = "Choose every .fca volume of one archive"
                    extensionFilters.add(FileChooser.ExtensionFilter("Flore Chat archive", "*.fca"))
                }.showOpenMultipleDialog(null) ?: emptyList()
            )
        } catch (_: Throwable) {
            future.complete(emptyList())
        }
    }
    return future.get()
}
