package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import javafx.application.Platform
import javafx.embed.swing.JFXPanel
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Scene
import javafx.scene.control.Label
import javafx.scene.control.Slider
import javafx.scene.input.KeyCode
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.media.Media
import javafx.scene.media.MediaPlayer
import javafx.scene.media.MediaView
import javafx.scene.paint.Color
import javafx.util.Duration
import javax.swing.JFrame
import javax.swing.SwingUtilities
import kotlin.jvm.Volatile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Plays a downloaded video in its own Swing [JFrame] that hosts a JavaFX [MediaView]
 * through a [JFXPanel].
 *
 * Closing the window disposes the player and deletes any transcoded copy. Clicking the
 * video toggles play/pause, a slider seeks, and Escape closes the window.
 */
object DesktopVideoPlayer {
    /**
     * Copies the message's video into [playerDirectory], removes the other files there and
     * opens the copy in a player window. Returns false for view-once, non-video or
     * unavailable media.
     */
    suspend fun open(config: AuthConfig, message: ChatMessage): Boolean = withContext(Dispatchers.IO) {
        if (message.isViewOnce) return@withContext false
        val media = message.media ?: return@withContext false
        val mediaType = media.type.lowercase()
        // Documents count as video only when their MIME type starts with "video/".
        val isVideo = mediaType == "video" ||
            (mediaType == "document" && media.mimeType?.lowercase()?.startsWith("video/") == true)
        if (!isVideo) return@withContext false

        val content = DesktopMediaStore.fetchAndStore(config, message) ?: return@withContext false
        playerDirectory.mkdirs()
        val target = File(
            playerDirectory,
            "${safeName(message.messageId)}.${videoExtension(media.mimeType)}",
        )
        try {
            // The copy is skipped when a file of the same length already exists for this message.
            if (!target.isFile || target.length() != content.length()) {
                content.copyTo(target, overwrite = true)
            }
        } catch (error: Exception) {
            return@withContext false
        }
        // Every other file in the folder is removed, including copies from earlier opens, so only
        // the current target remains.
        playerDirectory.listFiles()?.forEach { file ->
            if (file != target) runCatching { file.delete() }
        }
        val title = message.senderName?.takeIf { it.isNotBlank() } ?: "Video"
        SwingUtilities.invokeLater { showWindow(target, title, config, message) }
        true
    }

    /** Holds the live window/player so the close button can release them and a second open can replace them. */
    private class Session(val frame: JFrame) {
        /**
         * These fields are written from both the Swing and JavaFX threads.
         */
        @Volatile var player: MediaPlayer? = null

        /** Set once the window is disposed or replaced; gates in-flight transcode/open callbacks. */
        @Volatile var superseded: Boolean = false

        /** The transcoded copy played by this session, if any. */
        @Volatile var transcodedFile: File? = null

        /** Guards against a transcode+open retry looping (e.g. a corrupt media object). */
        @Volatile var recovering: Boolean = false
    }

    @Volatile
    private var current: Session? = null

    private fun showWindow(file: File, title: String, config: AuthConfig, message: ChatMessage) {
        val previous = current
        // Marking the old session first stops its pending scene-building and transcode callbacks
        // from touching its window.
        previous?.superseded = true

        FxToolkit.ensure()
        val jfxPanel = JFXPanel()

        val frame = JFrame(title)
        frame.defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
        frame.setSize(880, 620)
        frame.setLocationRelativeTo(null)
        frame.contentPane.add(jfxPanel)

        val session = Session(frame)
        current = session
        frame.addWindowListener(object : WindowAdapter() {
            // Runs on the Swing thread. Player and file cleanup is queued to the JavaFX thread
            // because the MediaPlayer belongs to it.
            override fun windowClosed(event: WindowEvent) {
                session.superseded = true
                Platform.runLater {
                    session.player?.dispose()
                    session.player = null
                    session.transcodedFile?.let { runCatching { it.delete() } }
                    session.transcodedFile = null
                }
                // Clears current only if no newer window has replaced this session.
                if (current === session) current = null
            }
        })
        // The scene is installed later on the JavaFX thread, after the frame is showing.
        frame.isVisible = true

        // Close the previous player window once the new one is showing.
        previous?.frame?.dispose()

        Platform.runLater {
            // The window may have been closed or replaced before this queued task runs.
            if (session.superseded) return@runLater
            try {
                buildScene(session, jfxPanel, file, config, message)
            } catch (error: Throwable) {
                // Fall back to a transcoded copy when the player can't be created.
                recoverByTranscode(session, jfxPanel, file, config, message)
            }
        }
    }

    private fun buildScene(
        session: Session,
        jfxPanel: JFXPanel,
        file: File,
        config: AuthConfig,
        message: ChatMessage,
        allowRecover: Boolean = true,
    ) {
        // The player is stored before the superseded check so that a close racing past this check
        // still finds and disposes it in the close handler's FX-thread task.
        val player = MediaPlayer(Media(file.toURI().toString()))
        session.player = player
        if (session.superseded) {
            player.dispose()
            session.player = null
            return
        }

        val mediaView = MediaView(player).apply { isPreserveRatio = true }
        val viewport = StackPane(mediaView).apply { style = "-fx-background-color: black;" }
        mediaView.fitWidthProperty().bind(viewport.widthProperty())
        mediaView.fitHeightProperty().bind(viewport.heightProperty())

        val pauseOverlay = Label("\u25b6").apply {
            style = "-fx-font-size: 72px; -fx-text-fill: rgba(255,255,255,0.85);"
            // Clicks pass through the glyph to the viewport's play/pause handler.
            isMouseTransparent = true
            isVisible = false
        }
        viewport.children.add(pauseOverlay)
        viewport.setOnMouseClicked { togglePlay(player) }

        // Show the play glyph whenever playback isn't running.
        player.statusProperty().addListener { _, _, _ -> syncOverlay(pauseOverlay, player) }

        val slider = Slider(0.0, 1.0, 0.0).apply {
            maxWidth = Double.MAX_VALUE
            HBox.setHgrow(this, Priority.ALWAYS)
        }
        val timeLabel = Label("0:00 / 0:00").apply { style = "-fx-text-fill: white;" }
        val bar = HBox(10.0, slider, timeLabel).apply {
            padding = Insets(6.0, 10.0, 6.0, 10.0)
            alignment = Pos.CENTER_LEFT
            style = "-fx-background-color: rgba(0,0,0,0.85);"
        }

        // While the slider is held, playback progress doesn't move it; releasing it seeks.
        var sliderHeld = false
        slider.setOnMousePressed { sliderHeld = true }
        slider.setOnMouseReleased {
            // The slider holds a fraction of the total, so 0.25 on a 2:00 video seeks to 0:30.
            // Nothing happens while the duration is unknown.
            player.totalDuration?.let { player.seek(it.multiply(slider.value)) }
            sliderHeld = false
        }
        player.currentTimeProperty().addListener { _, _, now ->
            val total = player.totalDuration
            // A zero or unknown total would divide by zero, so the slider stays put.
            if (!sliderHeld && total != null && total.toMillis() > 0.0) {
                slider.value = now.toMillis() / total.toMillis()
            }
            timeLabel.text = "${formatTime(now)} / ${formatTime(total)}"
        }

        player.setOnEndOfMedia {
            // Stopping rewinds to the start, so the next click replays from the beginning.
            player.stop()
            syncOverlay(pauseOverlay, player)
        }

        // On error, retry once through the transcoder; otherwise show an error message.
        player.setOnError {
            // A player built from a transcoded copy has allowRecover false, and recovering stays
            // true after the first attempt, so a failure there ends on the error screen instead of
            // looping.
            if (!allowRecover || session.recovering) showUnplayable(session, jfxPanel)
            else recoverByTranscode(session, jfxPanel, file, config, message)
        }

        player.autoPlay = true

        val root = BorderPane().apply {
            center = viewport
            bottom = bar
        }

        val scene = Scene(root, Color.BLACK)
        scene.setOnKeyPressed {
            // The JFrame is a Swing object, so it is disposed on the Swing thread.
            if (it.code == KeyCode.ESCAPE) SwingUtilities.invokeLater { session.frame.dispose() }
        }
        jfxPanel.scene = scene
        syncOverlay(pauseOverlay, player)
    }

    /** Transcodes the file in the background and opens the result as a player that doesn't recover again. */
    private fun recoverByTranscode(
        session: Session,
        jfxPanel: JFXPanel,
        file: File,
        config: AuthConfig,
        message: ChatMessage,
    ) {
        // One recovery per session, and none for a window that is gone.
        if (session.recovering || session.superseded) return
        session.recovering = true
        // The failed player is released before the busy scene replaces its view.
        session.player?.dispose()
        session.player = null

        val busy = Label("Preparing video\u2026").apply { style = "-fx-text-fill: white; -fx-font-size: 16px;" }
        val busyScene = Scene(StackPane(busy), Color.BLACK)
        busyScene.setOnKeyPressed {
            if (it.code == KeyCode.ESCAPE) SwingUtilities.invokeLater { session.frame.dispose() }
        }
        jfxPanel.scene = busyScene

        ioScope.launch {
            val result = runCatching { DesktopVideoTranscoder.transcodeToFile(file) }
                .getOrElse { DesktopTranscodeFailure.Failed }
            Platform.runLater {
                if (session.superseded) {
                    // The window is gone, so nobody will play or delete the new copy.
                    if (result is DesktopTranscodeResult.Success) runCatching { result.value.delete() }
                    return@runLater
                }
                when (result) {
                    is DesktopTranscodeResult.Success -> {
                        session.transcodedFile = result.value
                        try {
                            buildScene(session, jfxPanel, result.value, config, message, allowRecover = false)
                        } catch (error: Throwable) {
                            showUnplayable(session, jfxPanel)
                        }
                    }
                    is DesktopTranscodeFailure -> showUnplayable(
                        session,
                        jfxPanel,
                        desktopPlaybackFailureMessage(DesktopPlaybackMedia.Video, result),
                    )
                }
            }
        }
    }

    private fun showUnplayable(session: Session, jfxPanel: JFXPanel, message: String = "Cannot play this video.") {
        session.player?.dispose()
        session.player = null
        val label = Label(message).apply { style = "-fx-text-fill: white; -fx-font-size: 16px;" }
        val scene = Scene(StackPane(label), Color.BLACK)
        scene.setOnKeyPressed {
            if (it.code == KeyCode.ESCAPE) SwingUtilities.invokeLater { session.frame.dispose() }
        }
        jfxPanel.scene = scene
    }

    private fun syncOverlay(overlay: Label, player: MediaPlayer) {
        // The glyph is shown for every status other than PLAYING, including READY, PAUSED and
        // STOPPED.
        overlay.isVisible = player.status != MediaPlayer.Status.PLAYING
    }

    private fun togglePlay(player: MediaPlayer) {
        if (player.status == MediaPlayer.Status.PLAYING) player.pause() else player.play()
    }

    /**
     * Parameters after ';' are dropped, so "video/quicktime; codecs=x" gives "mov". A null or
     * unlisted type falls back to "mp4".
     */
    private fun videoExtension(mimeType: String?): String =
        when (mimeType?.substringAfterLast('/', "")?.substringBefore(';')?.trim()?.lowercase()) {
            "quicktime" -> "mov"
            "webm" -> "webm"
            "x-matroska" -> "mkv"
            else -> "mp4"
        }

    /** Formats a duration as minutes:seconds; a missing duration counts as zero. */
    private fun formatTime(duration: Duration?): String {
        // Seconds are truncated, so 125400 ms gives 125 s, shown as "2:05".
        val totalSeconds = ((duration?.toMillis() ?: 0.0) / 1000).toLong()
        return "%d:%02d".format(totalSeconds / 60, totalSeconds % 60)
    }

    /** Temp folder holding the copy that is handed to the player. */
    private val playerDirectory = File(System.getProperty("java.io.tmpdir"), "florechat-player")

    /**
     * Each disallowed character becomes '_', so "ab/c:d" becomes "ab_c_d".
     */
    private fun safeName(messageId: String): String =
        messageId.map { if (it.isLetterOrDigit() || it == '.' || it == '_' || it == '-') it else '_' }
            .joinToString("")
            .ifBlank { "media" }

    /** Scope for background transcode work. */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
