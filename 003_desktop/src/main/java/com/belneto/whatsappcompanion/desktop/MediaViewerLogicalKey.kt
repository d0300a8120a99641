/*
 * The fixed set of named keys the media viewer tells apart.
 */
package com.belneto.whatsappcompanion.desktop

internal enum class MediaViewerLogicalKey {
    Left,
    Right,
    Escape,
    Plus,
    Equals,
    Minus,
    Zero,
    C,
    S,
    P,
    Other,
}
