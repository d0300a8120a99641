package com.belneto.whatsappcompanion.desktop

/** 视频显示框的宽高与旋转角度。 */
internal data class VideoFit(
    val fitW: Double,
    val fitH: Double,
    val rotateDeg: Int,
)
