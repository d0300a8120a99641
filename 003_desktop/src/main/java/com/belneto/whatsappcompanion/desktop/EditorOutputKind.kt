/*
 * Names the three ways an edited image can be output: send, save as, or copy.
 */
package com.belneto.whatsappcompanion.desktop

internal enum class EditorOutputKind {
    Send,
    SaveAs,
    Copy,
}
