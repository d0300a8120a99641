package com.belneto.whatsappcompanion.desktop

import androidx.compose.ui.graphics.Color

/**
 * Translate-accent gold for the desktop shell on light surfaces.
 */
internal val TranslateAccentOnLight = Color(0xFFB45309)
