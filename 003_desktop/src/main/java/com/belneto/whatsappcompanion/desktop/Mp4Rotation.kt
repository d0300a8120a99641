/*
 * Models an MP4 rotation as unknown, a clockwise quarter turn, or some other value.
 */
package com.belneto.whatsappcompanion.desktop

internal sealed interface Mp4Rotation {
    data object Unknown : Mp4Rotation

    data class Quarter(
        val degreesClockwise: Int
    ) : Mp4Rotation

    data object Other : Mp4Rotation
}
