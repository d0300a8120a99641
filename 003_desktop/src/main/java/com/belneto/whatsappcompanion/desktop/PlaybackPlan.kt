package com.belneto.whatsappcompanion.desktop

/**
 * What the player does with a video: play one of its files at a rotation, transcode it before
 * playing, or show it as unplayable.
 */
internal sealed interface PlaybackPlan {
    /** Play [file], turned clockwise by [rotation] degrees. */
    data class Play(val file: PlaybackFile, val rotation: Int) : PlaybackPlan

    data object TranscodeFirst : PlaybackPlan

    data object Unplayable : PlaybackPlan
}
