package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belneto.whatsappcompanion.LanguageOption

/**
 * The option list of a language picker, anchored to the Box it is placed in. Each row shows the
 * option's flag and label; choosing one hands the whole option to [onSelect].
 */
@Composable
internal fun LanguageDropdown(
    expanded: Boolean,
    onDismiss: () -> Unit,
    options: List<LanguageOption>,
    onSelect: (LanguageOption) -> Unit,
) {
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
    ) {
        options.forEach { option ->
            DropdownMenuItem(
                text = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        DesktopLanguageFlag(option.code, Modifier.size(20.dp))
                        Text(option.label)
                    }
                },
                onClick = { onSelect(option) },
            )
        }
    }
}
