/*
 * Wraps Material's Icon and IconButton so the app draws its glyphs by AppGlyph value, with
 * FloreIcons.of turning each glyph into a vector. A tint of Color.Unspecified applies no color
 * filter, so the vector keeps its own colors.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** One of the app's line glyphs ([FloreIcons]) drawn as an icon in [tint]. */
@Composable
internal fun AppGlyphIcon(
    glyph: AppGlyph,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    size: Dp = 20.dp,
    tint: Color = Color.Unspecified,
) {
    Icon(
        imageVector = FloreIcons.of(glyph),
        contentDescription = contentDescription,
        modifier = modifier.size(size),
        tint = tint,
    )
}

/** An icon button showing [glyph]. */
@Composable
internal fun AppIconButton(
    glyph: AppGlyph,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = Color.Unspecified,
    enabled: Boolean = true,
) {
    IconButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        // The glyph keeps its default 20 dp size; the button's modifier and enabled state apply to
        // the IconButton around it, not to the glyph.
        AppGlyphIcon(glyph, contentDescription, tint = tint)
    }
}
