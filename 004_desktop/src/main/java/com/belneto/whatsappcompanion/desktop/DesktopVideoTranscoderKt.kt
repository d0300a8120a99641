/*
 * Maps a failure kind and a media kind to a message for the user, where only FfmpegNotFound adds
 * the hint about PATH. Because each when is used as an expression, it must cover every case.
 */
@file:JvmName("DesktopVideoTranscoderKt")

package com.belneto.whatsappcompanion.desktop

fun desktopPlaybackFailureMessage(
    media: DesktopPlaybackMedia,
    failure: DesktopTranscodeFailure,
): String = when (failure) {
    DesktopTranscodeFailure.FfmpegNotFound -> when (media) {
        DesktopPlaybackMedia.Video -> "Cannot play this video (need FFmpeg on PATH)."
        DesktopPlaybackMedia.Audio -> "Failed to load audio (need FFmpeg on PATH)."
    }

    DesktopTranscodeFailure.Failed -> when (media) {
        DesktopPlaybackMedia.Video -> "Cannot play this video."
        DesktopPlaybackMedia.Audio -> "Failed to load audio."
    }
}
