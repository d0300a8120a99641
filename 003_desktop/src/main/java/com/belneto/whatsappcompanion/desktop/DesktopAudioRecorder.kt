package com.belneto.whatsappcompanion.desktop

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine

/**
 * Hold-to-talk microphone capture for voice notes. One recording runs at a time: [start] opens the
 * default capture line and reads it on a background thread, [finishWav] stops it and writes the
 * captured audio to a temporary WAV file, and [cancel] stops it and drops the audio.
 */
object DesktopAudioRecorder {
    /**
     * 44.1 kHz, 16-bit, mono, signed little-endian PCM. The send path re-encodes the WAV to AAC, so
     * only the capture needs to be plain PCM.
     */
    private val format = AudioFormat(44_100f, 16, 1, true, false)

    /**
     * 100 ms of audio per read (4,410 frames of 2 bytes), a whole number of frames.
     */
    private const val CHUNK_BYTES = 8_820

    private var line: TargetDataLine? = null
    private var captured: ByteArrayOutputStream? = null
    private var reader: Thread? = null

    /**
     * Opens the microphone and starts capturing. Returns false when a recording is already running
     * or no capture line can be opened (no microphone, or one held by another program).
     */
    @Synchronized
    fun start(): Boolean {
        if (line != null) return false
        val opened = try {
            val info = DataLine.Info(TargetDataLine::class.java, format)
            (AudioSystem.getLine(info) as TargetDataLine).apply {
                open(format)
                start()
            }
        } catch (_: Exception) {
            return false
        }
        val buffer = ByteArrayOutputStream()
        line = opened
        captured = buffer
        reader = Thread({ capture(opened, buffer) }, "desktop-voice-recorder").apply {
            isDaemon = true
            start()
        }
        return true
    }

    @Synchronized
    fun isRecording(): Boolean = line != null

    /** Stops a running recording and discards what was captured; does nothing when idle. */
    fun cancel() {
        stop()
    }

    /**
     * Stops the recording and writes it to a temporary `.wav` file, which the caller owns and
     * deletes. Returns null when nothing was recording, nothing was captured or the file could not
     * be written.
     */
    fun finishWav(): File? {
        val audio = stop() ?: return null
        if (audio.isEmpty()) return null
        var file: File? = null
        return try {
            file = File.createTempFile("flore-voice-", ".wav")
            val frames = audio.size.toLong() / format.frameSize
            AudioInputStream(ByteArrayInputStream(audio), format, frames).use { stream ->
                AudioSystem.write(stream, AudioFileFormat.Type.WAVE, file)
            }
            file
        } catch (_: Exception) {
            file?.delete()
            null
        }
    }

    /**
     * Reads the line until it is stopped and its buffer is empty. A stopped line no longer blocks
     * in read, so the loop ends once the remaining audio has been taken.
     */
    private fun capture(source: TargetDataLine, sink: ByteArrayOutputStream) {
        val chunk = ByteArray(CHUNK_BYTES)
        try {
            while (true) {
                val read = source.read(chunk, 0, chunk.size)
                if (read > 0) {
                    sink.write(chunk, 0, read)
                } else if (!source.isRunning || !source.isOpen) {
                    break
                }
            }
        } catch (_: Exception) {
            // The line was closed under the reader; what was read so far is kept.
        }
    }

    /**
     * Detaches the current recording, stops and closes its line once the reader has drained it,
     * and returns the captured bytes, or null when nothing was recording.
     */
    private fun stop(): ByteArray? {
        val stoppedLine: TargetDataLine
        val buffer: ByteArrayOutputStream
        val thread: Thread?
        synchronized(this) {
            stoppedLine = line ?: return null
            buffer = captured ?: ByteArrayOutputStream()
            thread = reader
            line = null
            captured = null
            reader = null
        }
        runCatching { stoppedLine.stop() }
        thread?.join(1_000)
        runCatching { stoppedLine.close() }
        thread?.join(1_000)
        return buffer.toByteArray()
    }
}
