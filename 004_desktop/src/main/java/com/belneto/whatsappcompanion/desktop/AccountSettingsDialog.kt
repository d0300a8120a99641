/*
 * Shows a modal dialog for the account's default languages: three rows, each with a dropdown of
 * language options. Picking an option calls onSetLanguages with only the matching slot filled and
 * the other two passed as null. While preferences is null, no rows are shown, only a loading or
 * unavailable message chosen by updating. The updating flag also disables every row's button.
 * AccountLanguageRow keeps its own open or closed menu state, keyed to the current code, and sends
 * selections back through the caller's lambda.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belneto.whatsappcompanion.SharedHttp
import com.belneto.whatsappcompanion.languageLabelFor
import com.belneto.whatsappcompanion.languageOptionFor
import com.belneto.whatsappcompanion.SUPPORTED_LANGUAGE_OPTIONS
import com.belneto.whatsappcompanion.SUPPORTED_UI_LANGUAGE_OPTIONS
import com.belneto.whatsappcompanion.uiLanguageLabelFor
import com.belneto.whatsappcompanion.uiLanguageOptionFor

/**
 * The caller owns all state: preferences, the updating flag and both counts. This function only
 * reports choices through onSetLanguages and closes through onDismiss, so the shown values change
 * only when the caller passes new preferences.
 */
@Composable
fun AccountSettingsDialog(
    preferences: SharedHttp.UserPreferences?,
    updating: Boolean,
    followingDefaultCount: Int,
    overriddenCount: Int,
    onDismiss: () -> Unit,
    onSetLanguages: (read: String?, outgoing: String?, ui: String?) -> Unit,
) {
    // confirmButton is empty, so there is no separate save step. Each selection is sent as soon as
    // it is made, and the dialog closes through onDismissRequest or the title button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        title = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "\u8d26\u53f7\u8bbe\u7f6e",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                )
                // Calls the same onDismiss as an outside dismiss, so closing this way commits
                // nothing extra.
                TextButton(onClick = onDismiss) {
                    Text("\u5b8c\u6210")
                }
            }
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text(
                    text = "\u8bed\u8a00",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall,
                )
                // Without preferences the three rows are skipped entirely. The updating flag only
                // decides whether a spinner and the loading text show, or the unavailable text
                // instead.
                if (preferences == null) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (updating) {
                            CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                        }
                        Text(
                            text = if (updating) "Loading account languages..." else "Account languages unavailable.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                } else {
                    // The UI-language row draws from SUPPORTED_UI_LANGUAGE_OPTIONS and the UI
                    // lookup helpers. The other two rows use the general language list. Its choice
                    // goes in the third argument of onSetLanguages.
                    AccountLanguageRow(
                        label = "\u754c\u9762\u8bed\u8a00",
                        description = "\u83dc\u5355\u548c\u6309\u94ae\u7684\u8bed\u8a00",
                        code = preferences.uiLanguage,
                        selectedOption = uiLanguageOptionFor(preferences.uiLanguage),
                        selectedLabel = uiLanguageLabelFor(preferences.uiLanguage),
                        options = SUPPORTED_UI_LANGUAGE_OPTIONS,
                        enabled = !updating,
                        onSelect = { option -> onSetLanguages(null, null, option.code) },
                    )
                    HorizontalDivider()
                    // Reading-language row. Its choice goes in the first argument, with outgoing
                    // and ui passed as null, matching the (read, outgoing, ui) parameter order.
                    AccountLanguageRow(
                        label = "\u9ed8\u8ba4\u6536\u5230\u8bed\u8a00",
                        description = "\u522b\u4eba\u53d1\u6765\u7684\u6d88\u606f\u7ffb\u8bd1\u6210",
                        code = preferences.readingLanguage,
                        selectedOption = languageOptionFor(preferences.readingLanguage),
                        selectedLabel = languageLabelFor(preferences.readingLanguage),
                        options = SUPPORTED_LANGUAGE_OPTIONS,
                        enabled = !updating,
                        onSelect = { option -> onSetLanguages(option.code, null, null) },
                    )
                    HorizontalDivider()
                    // Outgoing-language row. Its choice fills only the second argument, so
                    // swapping argument positions here would change the wrong setting.
                    AccountLanguageRow(
                        label = "\u9ed8\u8ba4\u56de\u590d\u8bed\u8a00",
                        description = "\u9b54\u68d2\u751f\u6210\u7684\u5019\u9009\u7528\u8fd9\u4e2a\u8bed\u8a00",
                        code = preferences.outgoingLanguage,
                        selectedOption = languageOptionFor(preferences.outgoingLanguage),
                        selectedLabel = languageLabelFor(preferences.outgoingLanguage),
                        options = SUPPORTED_LANGUAGE_OPTIONS,
                        enabled = !updating,
                        onSelect = { option -> onSetLanguages(null, option.code, null) },
                    )
                }
                // Shown even when preferences is null. It interpolates followingDefaultCount and
                // overriddenCount as given by the caller, with no check on their values.
                Text(
                    text = "改这里会影响 $followingDefaultCount 个跟随默认值的会话。另有 $overriddenCount 个会话单独设过语言，不受影响。",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(MaterialTheme.colorScheme.tertiaryContainer)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    color = MaterialTheme.colorScheme.onTertiaryContainer,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        modifier = Modifier.width(680.dp),
    )
}

/**
 * One labelled row with a fixed-width dropdown button. code is used only as the key for the menu
 * state. The flag and label come from selectedOption and selectedLabel, which the caller resolves
 * from that same code.
 */
@Composable
private fun AccountLanguageRow(
    label: String,
    description: String,
    code: String,
    selectedOption: com.belneto.whatsappcompanion.LanguageOption,
    selectedLabel: String,
    options: List<com.belneto.whatsappcompanion.LanguageOption>,
    enabled: Boolean,
    onSelect: (com.belneto.whatsappcompanion.LanguageOption) -> Unit,
) {
    // Keying remember on code recreates the state as closed whenever the selected code changes.
    // For example, after a new preferences value arrives, the row's menu starts closed again.
    var expanded by remember(code) { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label column all width left after the 230.dp button box and the
        // 16.dp spacing.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = label,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Box(modifier = Modifier.width(230.dp)) {
            // When enabled is false, clicks cannot set expanded, so no menu opens while an update
            // is in progress.
            OutlinedButton(
                onClick = { expanded = true },
                enabled = enabled,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Uses selectedOption.code rather than code. The flag therefore reflects whichever
                // option the lookup resolved to.
                DesktopLanguageFlag(
                    code = selectedOption.code,
                    modifier = Modifier.size(18.dp),
                )
                // Takes the space between the flag and the chevron, trimming long labels to one
                // ellipsized line inside the 230.dp button.
                Text(
                    text = selectedLabel,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 8.dp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                AppGlyphIcon(
                    glyph = AppGlyph.ChevronDown,
                    contentDescription = "Open language menu",
                    size = 14.dp,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Placed in the same Box as the button. The selection handler sets expanded to false
            // before forwarding the option, so the menu closes even if the caller's handler
            // triggers a recomposition.
            LanguageDropdown(
                expanded = expanded,
                onDismiss = { expanded = false },
                options = options,
                onSelect = { option ->
                    expanded = false
                    onSelect(option)
                },
            )
        }
    }
}
