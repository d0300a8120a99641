package com.belneto.whatsappcompanion.desktop

import androidx.compose.ui.graphics.Color

/** 翻译图标中"文"与"A"的配色。 */
internal data class TranslateGlyphColors(val wen: Color, val latinA: Color)
