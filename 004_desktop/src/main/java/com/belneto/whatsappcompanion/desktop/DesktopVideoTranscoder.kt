/*
 * Runs an external ffmpeg process to turn a media file into either a temp file that can be played
 * (H.264/AAC MP4 video, or AAC .m4a audio) or in-memory MP4 bytes of at most 16 MiB. Each public
 * entry point resolves the ffmpeg command first, creates a temp output, and starts ffmpeg with
 * stderr merged into stdout. It drains that output before waiting, then maps any exception,
 * nonzero exit or empty result to Failed. The two file-returning paths start by deleting leftover
 * temp files with their own prefix, so earlier outputs of that kind are removed when a new one is
 * requested. The caller owns a returned file and releases it through discard, while the byte path
 * deletes its temp file in finally.
 */
package com.belneto.whatsappcompanion.desktop

import java.io.File

/** Transcodes media with FFmpeg to H.264+AAC+faststart MP4 (≤16 MiB for [transcode]) or AAC audio. */
object DesktopVideoTranscoder {

    /**
     * Equals 16,777,216 bytes; transcode rejects any result larger than this, even after its
     * smaller second pass.
     */
    private const val TARGET_MAX_BYTES = 16L * 1024 * 1024

    fun transcodeToFile(input: File): DesktopTranscodeResult<File> =
        transcodeToFile(input, ffmpegResolver = ::findFfmpeg)

    /**
     * The resolver returns the command to run, or null, which gives FfmpegNotFound without
     * creating a temp file.
     */
    internal fun transcodeToFile(
        input: File,
        ffmpegResolver: () -> String?,
    ): DesktopTranscodeResult<File> {
        cleanupOldTempFiles("flore-play-", ".mp4")
        val ffmpeg = ffmpegResolver() ?: return DesktopTranscodeFailure.FfmpegNotFound
        val output = runCatching {
            File.createTempFile("flore-play-", ".mp4").apply { deleteOnExit() }
        }.getOrElse { return DesktopTranscodeFailure.Failed }
        return try {
            if (!runFfmpeg(ffmpeg, input, output, crf = 28, maxW = 1280, maxH = 720) || output.length() <= 0L) {
                output.delete()
                DesktopTranscodeFailure.Failed
            } else {
                DesktopTranscodeResult.Success(output)
            }
        } catch (_: Exception) {
            output.delete()
            DesktopTranscodeFailure.Failed
        }
    }

    /** Deletes a file that [transcodeToFile] produced once nothing plays it; failures are ignored. */
    fun discard(output: File) {
        runCatching { output.delete() }
    }

    fun transcodeAudioToFile(input: File): DesktopTranscodeResult<File> =
        transcodeAudioToFile(input, ffmpegResolver = ::findFfmpeg)

    internal fun transcodeAudioToFile(
        input: File,
        ffmpegResolver: () -> String?,
    ): DesktopTranscodeResult<File> {
        cleanupOldTempFiles("flore-audio-", ".m4a")
        val ffmpeg = ffmpegResolver() ?: return DesktopTranscodeFailure.FfmpegNotFound
        val output = runCatching {
            File.createTempFile("flore-audio-", ".m4a").apply { deleteOnExit() }
        }.getOrElse { return DesktopTranscodeFailure.Failed }
        return try {
            // -vn drops any video stream, and -y lets ffmpeg overwrite the empty file that
            // createTempFile already made.
            val proc = ProcessBuilder(
                ffmpeg,
                "-y",
                "-i", input.absolutePath,
                "-vn",
                "-c:a", "aac",
                "-b:a", "128k",
                output.absolutePath,
            ).redirectErrorStream(true).start()
            // Reading the merged output to EOF before waitFor keeps ffmpeg from stalling on a full
            // pipe buffer.
            proc.inputStream.readBytes()
            if (proc.waitFor() != 0 || output.length() <= 0L) {
                output.delete()
                DesktopTranscodeFailure.Failed
            } else {
                DesktopTranscodeResult.Success(output)
            }
        } catch (_: Exception) {
            output.delete()
            DesktopTranscodeFailure.Failed
        }
    }

    /** Transcode [input] to a temp MP4 and return its bytes; fails if FFmpeg is unavailable, fails or the result exceeds the limit. */
    fun transcode(input: File): DesktopTranscodeResult<ByteArray> {
        val ffmpeg = findFfmpeg() ?: return DesktopTranscodeFailure.FfmpegNotFound
        val output = runCatching {
            File.createTempFile("flore-vid-", ".mp4")
        }.getOrElse { return DesktopTranscodeFailure.Failed }
        return try {
            // This early return still runs the finally block, so the temp file is deleted.
            if (!runFfmpeg(ffmpeg, input, output, crf = 28, maxW = 1280, maxH = 720)) {
                return DesktopTranscodeFailure.Failed
            }
            var bytes = output.readBytes()
            // An oversized first pass is retried at 854x480 with CRF 32. If the retry fails, bytes
            // keeps the first result, which the size check below then rejects. For example, a 20
            // MiB first pass followed by a 9 MiB retry succeeds.
            if (bytes.size > TARGET_MAX_BYTES) {
                if (runFfmpeg(ffmpeg, input, output, crf = 32, maxW = 854, maxH = 480)) {
                    bytes = output.readBytes()
                }
            }
            if (bytes.isNotEmpty() && bytes.size <= TARGET_MAX_BYTES) {
                DesktopTranscodeResult.Success(bytes)
            } else {
                DesktopTranscodeFailure.Failed
            }
        } catch (_: Exception) {
            DesktopTranscodeFailure.Failed
        } finally {
            output.delete()
        }
    }

    /**
     * Probes by running "ffmpeg -version" resolved through PATH and returns the bare name. A
     * launch error or a nonzero exit gives null.
     */
    internal fun findFfmpeg(): String? =
        runCatching {
            val proc = ProcessBuilder("ffmpeg", "-version")
                .redirectErrorStream(true)
                .start()
            proc.inputStream.readBytes()
            if (proc.waitFor() == 0) "ffmpeg" else null
        }.getOrNull()

    /**
     * Deletes every matching file in the JVM temp directory, including outputs of earlier calls,
     * and ignores any error.
     */
    private fun cleanupOldTempFiles(prefix: String, suffix: String) {
        runCatching {
            File(System.getProperty("java.io.tmpdir"))
                .listFiles { file ->
                    file.isFile && file.name.startsWith(prefix) && file.name.endsWith(suffix)
                }
                ?.forEach { it.delete() }
        }
    }

    private fun runFfmpeg(
        ffmpeg: String,
        input: File,
        output: File,
        crf: Int,
        maxW: Int,
        maxH: Int,
    ): Boolean = runCatching {
        // Shrinks the video to fit inside maxW x maxH while keeping its aspect ratio, and never
        // upscales it. It then rounds each side down to an even number, so a 1000x601 input
        // becomes 1000x600.
        val videoFilter = "scale='min($maxW,iw)':'min($maxH,ih)':force_original_aspect_ratio=decrease," +
            "scale=trunc(iw/2)*2:trunc(ih/2)*2,format=yuv420p"
        val proc = ProcessBuilder(
            ffmpeg,
            "-y",
            "-i", input.absolutePath,
            "-vf", videoFilter,
            "-c:v", "libx264",
            "-preset", "medium",
            "-crf", crf.toString(),
            "-c:a", "aac",
            "-b:a", "128k",
            "-movflags", "+faststart",
            output.absolutePath,
        )
            .redirectErrorStream(true)
            .start()
        proc.inputStream.readBytes()
        // Success needs both exit code 0 and a nonempty output file.
        proc.waitFor() == 0 && output.length() > 0L
    }.getOrDefault(false)
}
