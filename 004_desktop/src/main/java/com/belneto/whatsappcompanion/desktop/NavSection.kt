/*
 * Defines the navigation sections, each pairing a display title with an AppGlyph.
 */
package com.belneto.whatsappcompanion.desktop

enum class NavSection(val title: String, val glyph: AppGlyph) {
    Chats("Chats", AppGlyph.Chats),
    Contacts("Contacts", AppGlyph.Contacts),
    Favorites("Favorites", AppGlyph.Favorites),
}
