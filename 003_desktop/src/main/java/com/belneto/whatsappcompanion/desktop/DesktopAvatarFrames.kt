package com.belneto.whatsappcompanion.desktop

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Avatar frames for the desktop player: either a still (one frame) or an animation
 * (two or more frames, each with its own delay in [durationsMs]).
 */
data class DesktopAvatarFrames(val frames: List<ImageBitmap>, val durationsMs: List<Int>) {
    /**
     * An empty frame list also counts as not animated, the same as a still.
     */
    val isAnimated: Boolean get() = frames.size > 1
}
