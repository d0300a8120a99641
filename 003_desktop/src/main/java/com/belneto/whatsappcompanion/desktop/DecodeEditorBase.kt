/*
 * Wraps decodeEditorBase under a backticked name, turning raw bytes into a BufferedImage or null.
 */
package com.belneto.whatsappcompanion.desktop

import java.awt.image.BufferedImage

internal fun `DecodeEditorBase`(bytes: ByteArray): BufferedImage? = decodeEditorBase(bytes)
