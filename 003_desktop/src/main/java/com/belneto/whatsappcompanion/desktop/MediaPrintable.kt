/*
 * Prints an image on one page, placed by printPlacement inside the imageable area; printing calls
 * print with rising page indices until it gets NO_SUCH_PAGE.
 */
package com.belneto.whatsappcompanion.desktop

import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.image.BufferedImage
import java.awt.print.PageFormat
import java.awt.print.Printable

/**
 * Prints the image on a single page, scaled to the page's imageable area.
 */
internal class MediaPrintable(private val image: BufferedImage) : Printable {
    override fun print(graphics: Graphics, pageFormat: PageFormat, pageIndex: Int): Int {
        // Only page 0 exists, so any higher index ends the print job.
        if (pageIndex > 0) return Printable.NO_SUCH_PAGE
        val placed = printPlacement(
            image.width, image.height,
            pageFormat.imageableX, pageFormat.imageableY,
            pageFormat.imageableWidth, pageFormat.imageableHeight,
        )
        val g2 = graphics as Graphics2D
        // Width and height truncated to Int are kept at least 1 pixel.
        g2.drawImage(
            image,
            placed.x.toInt(),
            placed.y.toInt(),
            placed.width.toInt().coerceAtLeast(1),
            placed.height.toInt().coerceAtLeast(1),
            null,
        )
        return Printable.PAGE_EXISTS
    }
}
