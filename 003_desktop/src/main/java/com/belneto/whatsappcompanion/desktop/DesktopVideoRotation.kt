/*
 * Reads the display matrix of an MP4's first video track and turns it into a playback choice.
 * readMp4Rotation opens the file, and parseFileRotation finds the top-level moov box. parseMoov
 * then walks the trak boxes until findVideHandler sees a "vide" handler, and parseTkhd with
 * matrixFromTkhd reads that track's matrix for quarterOrOther to classify. Every walker bounds
 * readBox by its parent's end and returns Unknown, false or null on a malformed box. Callers call
 * playbackPlan with no transcode result, get TranscodeFirst for Other rotations, then call it
 * again with the result.
 */
package com.belneto.whatsappcompanion.desktop

import java.io.File
import java.io.RandomAccessFile

/**
 * A moov box larger than 16 MiB yields Unknown instead of being parsed.
 */
private const val MAX_MOOV_BYTES = 16L * 1024L * 1024L

// Fixed-point +1.0 / -1.0 in an MP4 display matrix (16.16, int big-endian).
private const val MATRIX_UNIT = 65536
private const val MATRIX_NEG_UNIT = -65536

/** Reads MP4 rotation metadata, or Unknown on unsupported/corrupt input. */
internal fun readMp4Rotation(file: File): Mp4Rotation = try {
    if (!file.isFile) {
        Mp4Rotation.Unknown
    } else {
        java.io.RandomAccessFile(file, "r").use { raf -> parseFileRotation(raf) }
    }
} catch (_: Exception) {
    Mp4Rotation.Unknown
}

/**
 * Aspect-fit size + transform for a rotated MP4 inside a (paneW x paneH) pane:
 * quarter-turned streams swap their fit width/height so the rotated frame scales
 * like a normal landscape/portrait video.
 */
internal fun videoFit(rotation: Int, paneW: Double, paneH: Double): VideoFit {
    // For example, rotation 90 in an 800x600 pane gives a 600x800 fit box, while 0, 180 or any
    // non-quarter value keeps 800x600.
    val swapped = rotation == 90 || rotation == 270
    val fitW = if (swapped) paneH else paneW
    val fitH = if (swapped) paneW else paneH
    return VideoFit(fitW, fitH, rotation)
}

/**
 * A transcoded file is played with no transform; an untranscoded one uses the quarter-turn
 * degrees, and any non-quarter rotation gets 0.
 */
internal fun rotationForPlayback(transcoded: Boolean, rotation: Mp4Rotation): Int =
    if (transcoded) 0 else (rotation as? Mp4Rotation.Quarter)?.degreesClockwise ?: 0

internal fun playbackPlan(rotation: Mp4Rotation, transcode: DesktopTranscodeResult<File>?): PlaybackPlan =
    when (rotation) {
        // Quarter turns play the original with a rotation transform.
        is Mp4Rotation.Quarter -> PlaybackPlan.Play(
            PlaybackFile.Original,
            rotationForPlayback(transcoded = false, rotation = rotation),
        )
        // Corrupt/unparseable MP4: skip transcode and show the original immediately.
        Mp4Rotation.Unknown -> PlaybackPlan.Play(
            PlaybackFile.Original,
            rotationForPlayback(transcoded = false, rotation = rotation),
        )
        // Only Other rotations go through a transcode; a failed or non-success result falls back
        // to the original at 0 degrees.
        Mp4Rotation.Other -> when (transcode) {
            null -> PlaybackPlan.TranscodeFirst
            is DesktopTranscodeResult.Success -> PlaybackPlan.Play(
                PlaybackFile.Transcoded,
                rotationForPlayback(transcoded = true, rotation = rotation),
            )
            else -> PlaybackPlan.Play(
                PlaybackFile.Original,
                rotationForPlayback(transcoded = false, rotation = rotation),
            )
        }
    }

private fun parseFileRotation(raf: java.io.RandomAccessFile): Mp4Rotation {
    val fileEnd = raf.length()
    // A file shorter than eight bytes cannot hold even one box header.
    if (fileEnd < 8) return Mp4Rotation.Unknown
    var cursor = 0L
    while (cursor + 8 <= fileEnd) {
        val box = readBox(raf, cursor, fileEnd) ?: return Mp4Rotation.Unknown
        if (box.type == "moov") {
            if (box.end - box.headerStart > MAX_MOOV_BYTES) return Mp4Rotation.Unknown
            return parseMoov(raf, box)
        }
        // Stops the scan on a box that does not move the cursor forward, so a bad size cannot loop
        // forever.
        if (box.end <= cursor) return Mp4Rotation.Unknown
        cursor = box.end
    }
    return Mp4Rotation.Unknown
}

private fun parseMoov(raf: java.io.RandomAccessFile, moov: BoxRange): Mp4Rotation {
    var cursor = moov.payloadStart
    while (cursor + 8 <= moov.end) {
        val box = readBox(raf, cursor, moov.end) ?: return Mp4Rotation.Unknown
        // Only the first trak with a video handler is read; if it has no tkhd, the result is
        // Unknown and later tracks are not tried.
        if (box.type == "trak" && findVideHandler(raf, box)) {
            return parseTkhd(raf, box)
        }
        if (box.end <= cursor) return Mp4Rotation.Unknown
        cursor = box.end
    }
    return Mp4Rotation.Unknown
}

private fun findVideHandler(raf: java.io.RandomAccessFile, trak: BoxRange): Boolean {
    var cursor = trak.payloadStart
    while (cursor + 8 <= trak.end) {
        val box = readBox(raf, cursor, trak.end) ?: return false
        // Only the first mdia in the trak decides the answer.
        if (box.type == "mdia") return mdiaHandlerType(raf, box) == "vide"
        if (box.end <= cursor) return false
        cursor = box.end
    }
    return false
}

private fun mdiaHandlerType(raf: java.io.RandomAccessFile, mdia: BoxRange): String? {
    var cursor = mdia.payloadStart
    while (cursor + 8 <= mdia.end) {
        val box = readBox(raf, cursor, mdia.end) ?: return null
        if (box.type == "hdlr") {
            // Twelve payload bytes cover the eight skipped bytes plus the four-byte handler type.
            if (box.end - box.payloadStart < 12) return null
            raf.seek(box.payloadStart + 8) // version+flags, then pre-defined -> handler_type
            return readFourCc(raf)
        }
        if (box.end <= cursor) return null
        cursor = box.end
    }
    return null
}

private fun parseTkhd(raf: java.io.RandomAccessFile, trak: BoxRange): Mp4Rotation {
    var cursor = trak.payloadStart
    while (cursor + 8 <= trak.end) {
        val box = readBox(raf, cursor, trak.end) ?: return Mp4Rotation.Unknown
        if (box.type == "tkhd") return matrixFromTkhd(raf, box)
        if (box.end <= cursor) return Mp4Rotation.Unknown
        cursor = box.end
    }
    return Mp4Rotation.Unknown
}

private fun matrixFromTkhd(raf: java.io.RandomAccessFile, tkhd: BoxRange): Mp4Rotation {
    // Five bytes are the smallest payload that can hold the version byte read next.
    if (tkhd.end - tkhd.payloadStart < 5) return Mp4Rotation.Unknown
    raf.seek(tkhd.payloadStart)
    val version = raf.readUnsignedByte()
    // Matrix offset within the tkhd payload: version 1 uses 64-bit times/duration,
    // version 0 uses 32-bit ones.
    val matrixOff = if (version == 1) 52L else 40L
    // The 20 bytes are the five big-endian ints a, b, u, c and d, which must lie inside the box.
    if (tkhd.payloadStart + matrixOff + 20 > tkhd.end) return Mp4Rotation.Unknown
    raf.seek(tkhd.payloadStart + matrixOff)
    val a = raf.readInt()
    val b = raf.readInt()
    raf.readInt() // u (ignored)
    val c = raf.readInt()
    val d = raf.readInt()
    return quarterOrOther(a, b, c, d)
}

/**
 * Only exact fixed-point unit patterns count. For example, a=0, b=65536, c=-65536, d=0 gives
 * Quarter(90), and a scaled or mirrored matrix gives Other.
 */
private fun quarterOrOther(a: Int, b: Int, c: Int, d: Int): Mp4Rotation = when {
    a == MATRIX_UNIT && b == 0 && c == 0 && d == MATRIX_UNIT -> Mp4Rotation.Quarter(0)
    a == 0 && b == MATRIX_UNIT && c == MATRIX_NEG_UNIT && d == 0 -> Mp4Rotation.Quarter(90)
    a == MATRIX_NEG_UNIT && b == 0 && c == 0 && d == MATRIX_NEG_UNIT -> Mp4Rotation.Quarter(180)
    a == 0 && b == MATRIX_NEG_UNIT && c == MATRIX_UNIT && d == 0 -> Mp4Rotation.Quarter(270)
    else -> Mp4Rotation.Other
}

private fun readBox(raf: java.io.RandomAccessFile, offset: Long, parentEnd: Long): BoxRange? {
    if (offset < 0 || offset + 8 > parentEnd) return null
    raf.seek(offset)
    // The 32-bit size is read as unsigned, so values above Int.MAX_VALUE stay positive.
    val size32 = raf.readInt().toLong() and 0xFFFFFFFFL
    val type = readFourCc(raf) ?: return null
    var headerSize = 8L
    val size = when (size32) {
        // A size of 1 means a 64-bit size follows the type, making the header 16 bytes.
        1L -> {
            if (offset + 16 > parentEnd) return null
            headerSize = 16L
            raf.readLong()
        }
        // A size of 0 means the box runs to the parent's end. For example, a box at offset 100
        // with parentEnd 500 gets size 400.
        0L -> parentEnd - offset
        else -> size32
    }
    if (size < headerSize) return null
    val end = offset + size
    // end < offset catches Long overflow from a huge 64-bit size; a negative one was already
    // rejected by the header-size check.
    if (end < offset || end > parentEnd) return null
    return BoxRange(type, offset, offset + headerSize, end)
}

private fun readFourCc(raf: java.io.RandomAccessFile): String? {
    val bytes = ByteArray(4)
    // A short read at end of file returns null, so readBox rejects the box.
    if (raf.read(bytes) != 4) return null
    return String(bytes, Charsets.US_ASCII)
}
