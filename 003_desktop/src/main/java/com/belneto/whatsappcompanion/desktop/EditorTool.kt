/*
 * Lists the five editor tools. Brush, Text, Mosaic and Crop match EditOp variants, but Move has
 * none.
 */
package com.belneto.whatsappcompanion.desktop

internal enum class EditorTool {
    Move,
    Brush,
    Text,
    Mosaic,
    Crop,
}
