/*
 * Shows a flag image for a language code in the desktop Compose UI. The code is mapped to an SVG
 * resource under the flags folder. Codes with no mapping fall back to a globe icon, which is
 * tinted with the theme's onSurfaceVariant colour, while real flags keep their own colours.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.Image
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import java.util.Locale

@Composable
fun DesktopLanguageFlag(
    code: String,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    // A null value means there is no flag for this code, and that same null later turns on the
    // tint.
    val assetPath = flagAssetPathFor(code)
    val painter = painterResource(assetPath ?: FALLBACK_FLAG_RESOURCE)

    Image(
        painter = painter,
        contentDescription = contentDescription,
        modifier = modifier,
        colorFilter =
            if (assetPath == null) {
                ColorFilter.tint(MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                null
            },
    )
}

/**
 * Trims and lowercases the code with Locale.ROOT, so " EN " gives flags/gb.svg, and an unmatched
 * code such as "xx" gives null. Two codes can share one flag, as hi and ta do.
 */
internal fun flagAssetPathFor(code: String): String? =
    when (code.trim().lowercase(Locale.ROOT)) {
        "en" -> "$FLAG_RESOURCE_ROOT/gb.svg"
        "ar" -> "$FLAG_RESOURCE_ROOT/sa.svg"
        "bn" -> "$FLAG_RESOURCE_ROOT/bd.svg"
        "de" -> "$FLAG_RESOURCE_ROOT/de.svg"
        "es" -> "$FLAG_RESOURCE_ROOT/es.svg"
        "fr" -> "$FLAG_RESOURCE_ROOT/fr.svg"
        "hi", "ta" -> "$FLAG_RESOURCE_ROOT/in.svg"
        "id" -> "$FLAG_RESOURCE_ROOT/id.svg"
        "it" -> "$FLAG_RESOURCE_ROOT/it.svg"
        "ja" -> "$FLAG_RESOURCE_ROOT/jp.svg"
        "ko" -> "$FLAG_RESOURCE_ROOT/kr.svg"
        "ms" -> "$FLAG_RESOURCE_ROOT/my.svg"
        "pt" -> "$FLAG_RESOURCE_ROOT/pt.svg"
        "ur" -> "$FLAG_RESOURCE_ROOT/pk.svg"
        "vi" -> "$FLAG_RESOURCE_ROOT/vn.svg"
        "zh" -> "$FLAG_RESOURCE_ROOT/cn.svg"
        "th" -> "$FLAG_RESOURCE_ROOT/th.svg"
        else -> null
    }

private const val FLAG_RESOURCE_ROOT = "flags"
private const val FALLBACK_FLAG_RESOURCE = "$FLAG_RESOURCE_ROOT/globe.svg"
