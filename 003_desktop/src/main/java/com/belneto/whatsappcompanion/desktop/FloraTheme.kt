/*
 * Wraps composable content in a Material 3 theme whose colour scheme is chosen by a single flag.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/** The app's material theme, dark or light. */
@Composable
internal fun FloraTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // Both schemes are the library's default ones, so the flag changes only which set is used.
    MaterialTheme(
        colorScheme = if (darkTheme) darkColorScheme() else lightColorScheme(),
        content = content,
    )
}
