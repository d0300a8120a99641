package com.belneto.whatsappcompanion.desktop

/** Which file a [PlaybackPlan.Play] plays: the stored video or its transcoded copy. */
internal enum class PlaybackFile {
    Original,
    Transcoded,
}
