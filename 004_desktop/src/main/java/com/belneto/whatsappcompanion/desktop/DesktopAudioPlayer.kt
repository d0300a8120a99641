package com.belneto.whatsappcompanion.desktop

import java.io.File
import javafx.application.Platform
import javafx.scene.media.Media
import javafx.scene.media.MediaPlayer

/**
 * Single-track inline audio playback for the desktop client.
 *
 * At most one audio file plays at a time: toggling another message stops the
 * current one first. State changes are reported through a per-track callback
 * so the row UI can flip its play icon without polling. All MediaPlayer work
 * runs on the JavaFX thread ([FxToolkit] starts it on demand).
 */
object DesktopAudioPlayer {
    /**
     * These fields are written on the JavaFX thread but read directly by isPlaying, so volatile
     * keeps those reads current.
     */
    @Volatile
    private var current: MediaPlayer? = null
    @Volatile
    private var currentId: String? = null
    @Volatile
    private var onState: ((Boolean) -> Unit)? = null
    @Volatile
    private var playing: Boolean = false

    /**
     * Plays [file] for [messageId], or pauses/resumes it if that track is
     * already current. [onState] fires on the JavaFX thread with `true` once
     * playback starts and `false` again when it pauses, finishes, or errors.
     */
    fun toggle(file: File, messageId: String, onState: (Boolean) -> Unit) {
        FxToolkit.ensure()
        // Every state change is posted to the JavaFX thread, so changes apply one at a time in
        // call order.
        Platform.runLater {
            // For the same track, the existing player is paused or resumed instead of reopening
            // the file.
            if (currentId == messageId && current != null) {
                val player = current!!
                // The newest callback is the one that stop() or a later track switch will notify.
                this.onState = onState
                if (player.status == MediaPlayer.Status.PLAYING) {
                    player.pause()
                    playing = false
                    onState(false)
                } else {
                    player.play()
                    playing = true
                    onState(true)
                }
                return@runLater
            }
            // The new player is built before the old one is disposed, so a file that fails to open
            // leaves current playback untouched.
            val next = try {
                MediaPlayer(Media(file.toURI().toString()))
            } catch (e: Exception) {
                // The media could not be opened: report it as not playing.
                onState(false)
                return@runLater
            }
            // Reset whatever was playing before starting the new track.
            this.onState?.invoke(false)
            current?.dispose()
            playing = false
            current = next
            currentId = messageId
            this.onState = onState
            next.setOnEndOfMedia {
                next.stop()
                onState(false)
                // Shared state is cleared only if this player is still current. Otherwise the
                // state belongs to a newer track.
                if (current === next) { playing = false; currentId = null; this.onState = null }
            }
            // On a playback error, report the track as stopped and clear it.
            next.setOnError {
                onState(false)
                if (current === next) { playing = false; currentId = null; this.onState = null }
            }
            next.play()
            playing = true
            onState(true)
        }
    }

    /**
     * This does not hop threads, so it can lag behind a toggle still queued on the JavaFX thread.
     */
    fun isPlaying(messageId: String): Boolean =
        currentId == messageId && playing

    /** Stops and releases any current playback. Safe to call repeatedly. */
    fun stop() {
        // toggle starts the toolkit before creating any player, so when the toolkit is not started
        // there is nothing to stop.
        if (!FxToolkit.isStarted) return
        Platform.runLater {
            onState?.invoke(false)
            current?.dispose()
            playing = false
            current = null
            currentId = null
            onState = null
        }
    }
}
