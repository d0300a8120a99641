/*
 * Lists the named glyphs, one constant per symbol, with no extra data.
 */
package com.belneto.whatsappcompanion.desktop

enum class AppGlyph {
    Chats, Contacts, Favorites, Search, More, Info, InfoOff, Attach, Send, Sparkle, Mic, Refresh,
    ChevronDown, Pin, Muted, Menu, Settings,
}
