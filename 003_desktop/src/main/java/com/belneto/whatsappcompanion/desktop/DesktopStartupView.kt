/*
 * The three startup screens, chosen by desktopStartupView from the auth and loading state.
 */
package com.belneto.whatsappcompanion.desktop

internal enum class DesktopStartupView { Restoring, Login, Chats }
