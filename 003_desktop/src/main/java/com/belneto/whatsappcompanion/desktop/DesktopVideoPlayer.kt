/*
 * Opens a chat message's video in a Swing window that embeds a JavaFX media player, and keeps only
 * the newest window live. open runs on the IO dispatcher: it fetches the stored file, copies it
 * into a temp player directory, clears every other file there, reads the MP4 rotation and hands
 * off to the Swing thread. showWindow marks any previous Session superseded, builds the frame and,
 * on the JavaFX thread, follows a playback plan that either plays a file, transcodes first or
 * shows the video as unplayable. Transcodes run on ioScope and report back through
 * Platform.runLater, where the shared Session's superseded and recovering flags decide whether a
 * result is used, deleted or ignored. Closing a window disposes its player and discards its
 * transcoded file.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import javax.swing.JFrame
import javax.swing.SwingUtilities
import javafx.application.Platform
import javafx.beans.binding.Bindings
import javafx.embed.swing.JFXPanel
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Group
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.ContextMenu
import javafx.scene.control.Label
import javafx.scene.control.MenuItem
import javafx.scene.control.Slider
import javafx.scene.input.KeyCode
import javafx.scene.input.MouseButton
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.media.Media
import javafx.scene.media.MediaPlayer
import javafx.scene.media.MediaView
import javafx.scene.paint.Color
import javafx.util.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Plays a stored video in a Swing window hosting JavaFX [MediaPlayer]/[MediaView],
 * applying the video's metadata rotation.
 */
object DesktopVideoPlayer {
    /**
     * Temp subdirectory shared by every open call; each open deletes everything in it except the
     * file it is about to show.
     */
    private val playerDirectory: File = File(System.getProperty("java.io.tmpdir"), "florechat-player")
    /**
     * SupervisorJob keeps a failing transcode or save coroutine from cancelling the other
     * coroutines launched on this scope.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** State of one player window; only the newest one is kept in [current]. */
    private class Session(val frame: JFrame) {
        // Fields are Volatile because the Swing, JavaFX and IO threads all read or write them.
        @Volatile var player: MediaPlayer? = null

        /** Set true when a newer window takes over — guards async callbacks. */
        @Volatile var superseded = false

        /** Generated fallback file (at most one per session). */
        @Volatile var transcodedFile: File? = null

        /** Single-flight transcode guard (error + TranscodeFirst may both fire). */
        @Volatile var recovering = false
    }

    /**
     * Replaced on the Swing thread in showWindow, which reads the old value to find the window it
     * supersedes.
     */
    @Volatile
    private var current: Session? = null

    /**
     * Fetches and opens [message]'s video in a playback window.
     * View-once messages never open; non-video messages return false.
     */
    internal suspend fun open(
        config: AuthConfig,
        message: ChatMessage,
        save: VideoSaveContext = VideoSaveContext("", null),
    ): Boolean = withContext(Dispatchers.IO) {
        // Checked before any fetch, so a view-once video is never downloaded or copied here.
        if (message.isViewOnce || !isVideoMessage(message)) return@withContext false
        val media = message.media ?: return@withContext false
        // A failed fetch (null) ends with false before anything is written to the player
        // directory.
        val source = DesktopMediaStore.fetchAndStore(config, message) ?: return@withContext false
        playerDirectory.mkdirs()
        val target = File(
            playerDirectory,
            "${safeName(message.messageId)}.${videoExtension(media.mimeType)}",
        )
        try {
            // Reopening the same message reuses a same-length copy; a different length overwrites
            // it, and any copy failure returns false before a window exists.
            if (!target.isFile || target.length() != source.length()) {
                source.copyTo(target, overwrite = true)
            }
        } catch (_: Exception) {
            return@withContext false
        }
        // The player directory only keeps the current video.
        playerDirectory.listFiles()?.forEach { file ->
            if (file != target) runCatching { file.delete() }
        }
        // A null or blank sender name gives the title "Video".
        val title = message.senderName?.takeIf { it.isNotBlank() } ?: "Video"
        // Read here on the IO thread, since it reads the copied file, before control moves to the
        // UI threads.
        val rotation = readMp4Rotation(target)

        // Swing components must be built on the event dispatch thread; true means the window was
        // scheduled, not that playback started.
        SwingUtilities.invokeLater { showWindow(target, title, config, message, rotation, save) }
        true
    }

    private fun showWindow(
        file: File,
        title: String,
        config: AuthConfig,
        message: ChatMessage,
        rotation: Mp4Rotation,
        save: VideoSaveContext,
    ) {
        // Flagging the old session first makes its pending transcode, save and plan callbacks stop
        // touching its panel.
        val previous = current
        previous?.superseded = true

        FxToolkit.ensure()
        val jfxPanel = JFXPanel()
        val frame = JFrame(title).apply {
            // DISPOSE_ON_CLOSE makes a user close fire windowClosed, so the cleanup below runs for
            // user closes and for programmatic dispose alike.
            defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
            setSize(880, 620)
            setLocationRelativeTo(null)
            contentPane.add(jfxPanel)
        }
        val session = Session(frame)
        current = session
        frame.addWindowListener(object : WindowAdapter() {
            // Player disposal goes through runLater because the player belongs to the JavaFX
            // thread; the transcoded file is discarded straight away on the Swing thread.
            override fun windowClosed(e: WindowEvent) {
                Platform.runLater {
                    session.superseded = true
                    session.player?.dispose()
                    session.player = null
                }
                // Discard the generated fallback file on close (only ever one file).
                session.transcodedFile?.let { DesktopVideoTranscoder.discard(it) }
                session.transcodedFile = null
            }
        })
        // The new frame appears before the old one is disposed, so a window is on screen
        // throughout the handover.
        frame.isVisible = true
        previous?.frame?.dispose()

        // Scene work runs on the JavaFX thread; if yet another window opened in the meantime,
        // nothing is built.
        Platform.runLater {
            if (session.superseded) return@runLater
            // Throwable (not Exception) so an Error during preload also recovers.
            try {
                val openPlan = playbackPlan(rotation, transcode = null)
                handlePlaybackPlan(session, jfxPanel, file, config, message, rotation, openPlan, save)
            } catch (_: Throwable) {
                // Recovery reuses the plan's rotation only when the plan is Play; for any other
                // plan it falls back to 0.
                val openRotation = (playbackPlan(rotation, transcode = null) as? PlaybackPlan.Play)?.rotation ?: 0
                recoverByTranscode(session, jfxPanel, file, config, message, openRotation, save)
            }
        }
    }

    /**
     * Dispatches one plan; the TranscodeFirst branch re-enters this method with a new plan
     * computed from the transcode result.
     */
    private fun handlePlaybackPlan(
        session: Session,
        jfxPanel: JFXPanel,
        original: File,
        config: AuthConfig,
        message: ChatMessage,
        rotation: Mp4Rotation,
        plan: PlaybackPlan,
        save: VideoSaveContext,
    ) {
        when (plan) {
            is PlaybackPlan.Play -> buildScene(
                session, jfxPanel,
                when (plan.file) {
                    PlaybackFile.Original -> original
                    // A Transcoded plan with no stored file falls back to playing the original.
                    PlaybackFile.Transcoded -> session.transcodedFile ?: original
                },
                config, message, plan.rotation,
                // Only the Original-file plan may recover. A Play sourced from the
                // already-transcoded file disables recovery so a late onError can
                // never start another transcode.
                allowRecover = (plan.file == PlaybackFile.Original),
                save = save,
            )
            // Like recoverByTranscode, but the result is fed back through playbackPlan instead of
            // being played directly.
            PlaybackPlan.TranscodeFirst -> {
                // Guard against a duplicate transcode from a late onError, or after
                // the window was superseded (e.g. user opened another video).
                if (session.recovering || session.superseded) return
                session.recovering = true
                session.player?.dispose()
                session.player = null
                val progress = Label("Preparing video…").apply {
                    style = "-fx-text-fill: white; -fx-font-size: 16px;"
                }
                jfxPanel.scene = Scene(StackPane(progress), Color.BLACK).apply {
                    setOnKeyPressed { if (it.code == KeyCode.ESCAPE) SwingUtilities.invokeLater { session.frame.dispose() } }
                }
                // Transcoding runs off the JavaFX thread; any Throwable becomes Failed, so the UI
                // callback always runs.
                ioScope.launch {
                    val transcodeResult: DesktopTranscodeResult<File> =
                        try {
                            DesktopVideoTranscoder.transcodeToFile(original)
                        } catch (_: Throwable) {
                            DesktopTranscodeFailure.Failed
                        }
                    Platform.runLater {
                        // A superseded session means the window is gone, so a successful output is
                        // deleted rather than kept.
                        if (session.superseded) {
                            // Nobody will play the generated file once the window is gone.
                            if (transcodeResult is DesktopTranscodeResult.Success) {
                                runCatching { transcodeResult.value.delete() }
                            }
                            return@runLater
                        }
                        if (transcodeResult is DesktopTranscodeResult.Success) {
                            session.transcodedFile = transcodeResult.value
                        }
                        // Cleared before re-dispatch so the recovering guard does not block the
                        // follow-up plan.
                        session.recovering = false
                        handlePlaybackPlan(session, jfxPanel, original, config, message, rotation, playbackPlan(rotation, transcodeResult), save)
                    }
                }
            }
            PlaybackPlan.Unplayable -> showUnplayable(session, jfxPanel)
        }
    }

    /**
     * Builds the playing scene for one file, wiring the controls, the save action and error
     * recovery to this player.
     */
    private fun buildScene(
        session: Session,
        jfxPanel: JFXPanel,
        file: File,
        config: AuthConfig,
        message: ChatMessage,
        rotationDegrees: Int,
        allowRecover: Boolean = true,
        save: VideoSaveContext = VideoSaveContext("", null),
    ) {
        // The player is stored on the session before the superseded check, so the same disposal
        // path applies either way.
        val player = MediaPlayer(Media(file.toURI().toString()))
        session.player = player
        // A newer window may have replaced this session; dispose the player so it
        // can't keep playing in a discarded Scene.
        if (session.superseded) {
            player.dispose()
            session.player = null
            return
        }

        val view = MediaView(player).apply { isPreserveRatio = true }
        // Rotation is applied to the view node; the fit bindings below compute the fit box from
        // this rotation and the container size.
        view.rotate = rotationDegrees.toDouble()

        // A Group's bounds include its children's transforms, so the rotated view is laid out by
        // its rotated size.
        val stageLayer = Group(view)
        val center = StackPane(stageLayer).apply {
            style = "-fx-background-color: black;"
            // Don't force size change of video container based on size of video file.
            minWidth = 0.0
            minHeight = 0.0
        }

        // Both fit values are recomputed whenever the container's width or height changes.
        view.fitWidthProperty().bind(
            Bindings.createDoubleBinding(
                { videoFit(rotationDegrees, center.width, center.height).fitW },
                center.widthProperty(),
                center.heightProperty(),
            ),
        )
        view.fitHeightProperty().bind(
            Bindings.createDoubleBinding(
                { videoFit(rotationDegrees, center.width, center.height).fitH },
                center.widthProperty(),
                center.heightProperty(),
            ),
        )

        // Shown whenever the player is not PLAYING; mouse-transparent so clicks reach the
        // container's toggle handler.
        val overlay = Label("▶").apply {
            style = "-fx-font-size: 72px; -fx-text-fill: rgba(255,255,255,0.85);"
            isMouseTransparent = true
            isVisible = false
        }
        center.children.add(overlay)
        center.setOnMouseClicked { if (it.button == MouseButton.PRIMARY) togglePlay(player) }
        player.statusProperty().addListener { _, _, _ -> syncOverlay(overlay, player) }

        // Range 0 to 1 holds the playback position as a fraction of the total duration.
        val slider = Slider(0.0, 1.0, 0.0).apply {
            maxWidth = Double.MAX_VALUE
            HBox.setHgrow(this, Priority.ALWAYS)
        }
        val timeLabel = Label("0:00 / 0:00").apply { style = "-fx-text-fill: white;" }

        val viewerStrings = desktopMediaViewerStrings(save.uiLanguage)
        val saveOffered = saveVideoOffered(message)
        val bar: HBox
        val saveButton: Button?
        val saveMenuItem: MenuItem?
        if (saveOffered) {
            saveButton = Button(viewerStrings.saveAs)
            saveMenuItem = MenuItem(viewerStrings.saveAs)
            // Counts save attempts; a callback acts only if its captured generation still matches
            // the latest one.
            var saveGeneration = 0
            val onSaveAs: () -> Unit = {
                if (!saveButton.isDisable) {
                    saveGeneration += 1
                    val generation = saveGeneration
                    saveButton.isDisable = true
                    saveMenuItem.isDisable = true
                    saveButton.text = viewerStrings.saving
                    ioScope.launch {
                        // Runs on ioScope with the frame as owner; the result becomes a status
                        // text before returning to the JavaFX thread.
                        val result = saveVideoAs(
                            config = config,
                            message = message,
                            owner = session.frame,
                            chatName = save.chatName,
                        )
                        val status = videoSaveStatusText(result, viewerStrings)
                        Platform.runLater {
                            if (session.superseded || generation != saveGeneration) return@runLater
                            saveButton.isDisable = false
                            saveMenuItem.isDisable = false
                            // An empty status restores the label at once; any other status stays
                            // for four seconds.
                            if (status.isEmpty()) {
                                saveButton.text = viewerStrings.saveAs
                            } else {
                                saveButton.text = status
                                ioScope.launch {
                                    // If another save started meanwhile (say generation moved from
                                    // 1 to 2), the older reset is skipped and the newer label
                                    // stays.
                                    delay(4_000L)
                                    Platform.runLater {
                                        if (!session.superseded && generation == saveGeneration) {
                                            saveButton.text = viewerStrings.saveAs
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            saveButton.setOnAction { onSaveAs() }
            saveMenuItem.setOnAction { onSaveAs() }
            val contextMenu = ContextMenu(saveMenuItem)
            // The context menu exists only when saving is offered; consuming the event stops
            // further handling of the request.
            center.setOnContextMenuRequested {
                contextMenu.show(center, it.screenX, it.screenY)
                it.consume()
            }
            bar = HBox(10.0, slider, timeLabel, saveButton).apply {
                padding = Insets(6.0, 10.0, 6.0, 10.0)
                alignment = Pos.CENTER_LEFT
                style = "-fx-background-color: rgba(0,0,0,0.85);"
            }
        } else {
            bar = HBox(10.0, slider, timeLabel).apply {
                padding = Insets(6.0, 10.0, 6.0, 10.0)
                alignment = Pos.CENTER_LEFT
                style = "-fx-background-color: rgba(0,0,0,0.85);"
            }
        }

        // While the thumb is held, the time listener leaves the slider alone; the seek happens on
        // release, e.g. 0.25 of an 80 s video seeks to 20 s.
        var sliderHeld = false
        slider.setOnMousePressed { sliderHeld = true }
        slider.setOnMouseReleased {
            player.totalDuration?.let { player.seek(it.multiply(slider.value)) }
            sliderHeld = false
        }

        // At 30 s of 120 s the slider is set to 0.25; an unknown or zero duration leaves it
        // unchanged but still updates the label.
        player.currentTimeProperty().addListener { _, _, now ->
            val total = player.totalDuration
            if (!sliderHeld && total != null && total.toMillis() > 0) {
                slider.value = now.toMillis() / total.toMillis()
            }
            timeLabel.text = "${formatTime(now)} / ${formatTime(total)}"
        }

        // stop() returns to the start, so the overlay reappears and a click replays from the
        // beginning.
        player.setOnEndOfMedia {
            player.stop()
            syncOverlay(overlay, player)
        }
        player.setOnError {
            // Only a player on the original file may recover once by transcoding;
            // otherwise the video is shown as unplayable.
            if (allowRecover && !session.recovering) {
                // Reached only for a player on the original file; the transcoded player has
                // allowRecover false and goes to showUnplayable.
                recoverByTranscode(session, jfxPanel, file, config, message, 0, save = save)
            } else {
                showUnplayable(session, jfxPanel)
            }
        }
        // Playback starts by itself once the media is ready.
        player.isAutoPlay = true

        // Escape disposes the frame on the Swing thread, which triggers the windowClosed cleanup.
        jfxPanel.scene = Scene(BorderPane().apply { this.center = center; this.bottom = bar }, Color.BLACK).apply {
            setOnKeyPressed { if (it.code == KeyCode.ESCAPE) SwingUtilities.invokeLater { session.frame.dispose() } }
        }
        // Before playback begins the status is not PLAYING, so the overlay starts visible until
        // the status listener updates it.
        syncOverlay(overlay, player)
    }

    /**
     * One-shot on-the-fly transcode recovery: dispose any current player, set
     * [Session.recovering] so a second error can't retrigger, transcode, then build a
     * Play scene with recovery OFF (so a late second error shows unplayable rather than
     * re-transcoding). Safe to call from the JavaFX thread (work runs on ioScope).
     */
    private fun recoverByTranscode(
        session: Session,
        jfxPanel: JFXPanel,
        original: File,
        config: AuthConfig,
        message: ChatMessage,
        openRotation: Int,
        save: VideoSaveContext,
    ) {
        // Same single-flight and superseded guards as TranscodeFirst, so only one transcode per
        // session can be in flight.
        if (session.recovering || session.superseded) return
        session.recovering = true
        // Stop/unassign the broken player so it can't play alongside the rebuilt one.
        session.player?.dispose()
        session.player = null
        val progress = Label("Preparing video…").apply {
            style = "-fx-text-fill: white; -fx-font-size: 16px;"
        }
        jfxPanel.scene = Scene(StackPane(progress), Color.BLACK).apply {
            setOnKeyPressed { if (it.code == KeyCode.ESCAPE) SwingUtilities.invokeLater { session.frame.dispose() } }
        }
        ioScope.launch {
            val transcodeResult: DesktopTranscodeResult<File> =
                try {
                    DesktopVideoTranscoder.transcodeToFile(original)
                } catch (_: Throwable) {
                    DesktopTranscodeFailure.Failed
                }
            Platform.runLater {
                if (session.superseded) {
                    // Nobody will play the generated file once the window is gone.
                    if (transcodeResult is DesktopTranscodeResult.Success) {
                        runCatching { transcodeResult.value.delete() }
                    }
                    return@runLater
                }
                when (transcodeResult) {
                    is DesktopTranscodeResult.Success -> {
                        session.transcodedFile = transcodeResult.value
                        try {
                            // The transcoded file plays at rotation 0 with recovery off; a failure
                            // while building falls back to the unplayable screen.
                            buildScene(session, jfxPanel, transcodeResult.value, config, message, rotationDegrees = 0, allowRecover = false, save = save)
                        } catch (_: Throwable) {
                            showUnplayable(session, jfxPanel)
                        }
                    }
                    is DesktopTranscodeFailure -> showUnplayable(
                        session,
                        jfxPanel,
                        desktopPlaybackFailureMessage(DesktopPlaybackMedia.Video, transcodeResult),
                    )
                }
            }
        }
    }

    /**
     * Replaces the scene with a message and disposes any player so nothing keeps playing behind
     * it.
     */
    private fun showUnplayable(session: Session, jfxPanel: JFXPanel, message: String = "Cannot play this video.") {
        session.player?.dispose()
        session.player = null
        jfxPanel.scene = Scene(StackPane(Label(message).apply { style = "-fx-text-fill: white; -fx-font-size: 16px;" }), Color.BLACK).apply {
            setOnKeyPressed { if (it.code == KeyCode.ESCAPE) SwingUtilities.invokeLater { session.frame.dispose() } }
        }
    }

    private fun syncOverlay(overlay: Label, player: MediaPlayer) {
        overlay.isVisible = player.status != MediaPlayer.Status.PLAYING
    }
    /**
     * "video/quicktime; codecs=x" gives "quicktime", so "mov"; a null or unknown type gives "mp4".
     */
    private fun videoExtension(mimeType: String?): String = when (mimeType?.substringAfterLast('/', "")?.substringBefore(';')?.trim()?.lowercase()) {
        "webm" -> "webm"
        "quicktime" -> "mov"
        "x-matroska" -> "mkv"
        else -> "mp4"
    }

    private fun togglePlay(player: MediaPlayer) { if (player.status == MediaPlayer.Status.PLAYING) player.pause() else player.play() }

    /**
     * 125500 ms becomes 125 s and "2:05"; null becomes "0:00"; minutes are not split into hours.
     */
    private fun formatTime(duration: Duration?): String {
        val seconds = ((duration?.toMillis() ?: 0.0) / 1000).toLong()
        return "%d:%02d".format(seconds / 60, seconds % 60)
    }

    /**
     * "ab/c d" becomes "ab_c_d"; every character maps to a non-blank one, so only an empty id
     * falls back to "media".
     */
    private fun safeName(messageId: String): String =
        messageId.map { if (it.isLetterOrDigit() || it == '.' || it == '_' || it == '-') it else '_' }
            .joinToString("").ifBlank { "media" }
}
