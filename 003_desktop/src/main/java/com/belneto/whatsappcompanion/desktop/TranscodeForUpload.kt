package com.belneto.whatsappcompanion.desktop

import java.util.Base64

/**
 * Prepares [picked] for upload as (base64, MIME type, file name), the three parts that
 * [enqueueMediaSend] passes on. Media picked from a local file (videos) is transcoded to MP4 by
 * [DesktopVideoTranscoder] first, which blocks while FFmpeg runs; inline media is passed on as is.
 * A transcode failure comes back unchanged.
 */
internal fun transcodeForUpload(picked: PickedMedia): DesktopTranscodeResult<Triple<String, String, String>> {
    val sourceFile = picked.sourceFile
        ?: return DesktopTranscodeResult.Success(Triple(picked.base64, picked.mimeType, picked.fileName))
    return when (val result = DesktopVideoTranscoder.transcode(sourceFile)) {
        is DesktopTranscodeResult.Success -> DesktopTranscodeResult.Success(
            Triple(
                Base64.getEncoder().encodeToString(result.value),
                "video/mp4",
                picked.fileName.substringBeforeLast('.') + ".mp4",
            )
        )
        DesktopTranscodeFailure.FfmpegNotFound -> DesktopTranscodeFailure.FfmpegNotFound
        DesktopTranscodeFailure.Failed -> DesktopTranscodeFailure.Failed
    }
}
