package com.belneto.whatsappcompanion.desktop

import androidx.compose.ui.graphics.Color

/**
 * The private constructor means instances cannot be created directly from outside this class.
 */
data class DesktopChannelPresentation private constructor(
    val label: String,
    val shortLabel: String,
    val color: Color,
    val isAccountChannel: Boolean
)
