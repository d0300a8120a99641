/*
 * Draws a small flag button that opens a dropdown for editing a conversation's reading language,
 * outgoing language, tone and contact gender, with every label localized into a resolved UI
 * language. The button holds two pieces of state: whether the menu is open, and which row is being
 * edited. While no row is chosen, the menu lists one value row per setting. Picking a row swaps
 * that list for an editor of the row's options, and a selection calls the matching callback and
 * returns to the list. Escape is caught by a preview key handler on the focused menu container.
 * The menu width is computed once from the widest label and value text across four UI languages.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.PopupProperties
import com.belneto.whatsappcompanion.SUPPORTED_LANGUAGE_OPTIONS
import com.belneto.whatsappcompanion.languageOptionFor
import com.belneto.whatsappcompanion.resolveUiLanguageCode
import java.util.Locale

/**
 * The editable settings shown in the menu; each constant is paired in the button with one label,
 * one displayed value, one enabled flag and one change callback, so adding a constant means adding
 * a branch to each of those exhaustive whens.
 */
internal enum class ConversationLanguageMenuRow {
    INPUT_LANGUAGE,
    OUTPUT_LANGUAGE,
    TONE,
    GENDER,
}

/**
 * Matching is case-insensitive through a root-locale lowercase, so "PT" and "pt" both give true;
 * the twelve listed codes are the only ones that return true, and every other code, including an
 * empty string, gives false.
 */
internal fun languageUsesWritingIdentity(code: String): Boolean {
    return when (code.lowercase(Locale.ROOT)) {
        "ar", "es", "fr", "he", "hi", "it", "pl", "pt", "ru", "th", "uk", "ur" -> true
        else -> false
    }
}

/**
 * The first three rows always appear in this fixed order; GENDER is appended only when the
 * outgoing language passes languageUsesWritingIdentity, so "fr" yields four rows and "de" yields
 * three.
 */
internal fun conversationLanguageMenuRows(
    outgoingLanguage: String,
): List<ConversationLanguageMenuRow> {
    return buildList {
        add(ConversationLanguageMenuRow.INPUT_LANGUAGE)
        add(ConversationLanguageMenuRow.OUTPUT_LANGUAGE)
        add(ConversationLanguageMenuRow.TONE)
        if (languageUsesWritingIdentity(outgoingLanguage)) {
            add(ConversationLanguageMenuRow.GENDER)
        }
    }
}

/**
 * Only the key-down half of an Escape press counts, so the matching key-up never triggers a second
 * dismissal.
 */
internal fun isMenuDismissKey(
    key: Key,
    type: KeyEventType,
): Boolean {
    return key == Key.Escape && type == KeyEventType.KeyDown
}

internal fun menuKeyFromEvent(event: KeyEvent): Key = event.key

internal fun isMenuDismissEvent(event: KeyEvent): Boolean {
    return isMenuDismissKey(key = menuKeyFromEvent(event), type = event.type)
}

/**
 * onPreviewKeyEvent sees key events before the menu's children do, so Escape closes the menu
 * whichever item has focus; focusable() lets the container itself hold focus, so the requester has
 * a target when the button asks for it.
 */
internal fun Modifier.conversationLanguageMenuFocusTarget(
    focusRequester: FocusRequester,
    onDismiss: () -> Unit,
): Modifier {
    return this
        .onPreviewKeyEvent { event ->
            if (!isMenuDismissEvent(event)) return@onPreviewKeyEvent false
            // Returning true consumes Escape after dismissing; every other key returns false above
            // and keeps flowing to the menu items.
            onDismiss()
            true
        }
        .focusRequester(focusRequester)
        .focusable()
}

// The focus target sits on the menu container so Escape dismisses the menu.
@Composable
internal fun ConversationLanguageDropdown(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    focusRequester: FocusRequester,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The popup is focusable so it receives key input at all; back-press dismissal is turned off,
    // while an outside click still routes through onDismissRequest, the same callback Escape uses.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = modifier.conversationLanguageMenuFocusTarget(
            focusRequester = focusRequester,
            onDismiss = onDismissRequest,
        ),
        properties = PopupProperties(
            focusable = true,
            dismissOnBackPress = false,
            dismissOnClickOutside = true,
        ),
        content = content,
    )
}

/**
 * The three enabled flags only gate clicks on the value rows; the button itself always opens the
 * menu, and the editors never check them.
 */
@Composable
internal fun ConversationLanguageMenuButton(
    readingLanguage: String,
    outgoingLanguage: String,
    contactGender: String?,
    chatTone: String?,
    uiLanguage: String?,
    languageEnabled: Boolean,
    toneEnabled: Boolean,
    genderEnabled: Boolean,
    onReadingLanguageChange: (String) -> Unit,
    onOutgoingLanguageChange: (String) -> Unit,
    onToneChange: (String) -> Unit,
    onGenderChange: (String) -> Unit,
) {
    // When editingRow is null the menu shows the value list; a non-null row means that row's
    // editor replaces the list.
    var expanded by remember { mutableStateOf(false) }
    var editingRow by remember { mutableStateOf<ConversationLanguageMenuRow?>(null) }
    // A null UI language is passed on as an empty string, so the resolver alone decides which
    // localization applies.
    val resolvedUiLanguage = resolveUiLanguageCode(uiLanguage ?: "")
    val strings = conversationLanguageMenuStrings(resolvedUiLanguage)
    // The width does not depend on the current UI language, so switching language or values does
    // not resize the menu.
    val measuredWidth = rememberConversationLanguageMenuWidth()
    val menuFocusRequester = remember { FocusRequester() }
    // Keyed on expanded, so the effect restarts on every opening and does nothing when the menu
    // closes.
    LaunchedEffect(expanded) {
        if (expanded) {
            // Wait one frame before focusing the menu container.
            withFrameNanos { }
            // Waiting one frame lets the popup content carrying this requester enter composition
            // before focus is requested.
            menuFocusRequester.requestFocus()
        }
    }
    // Remembered once, so the dropdown and the key handler share one stable lambda; clearing
    // editingRow here makes the next opening start at the value list, not at the last editor.
    val dismissMenu: () -> Unit = remember {
        {
            expanded = false
            editingRow = null
        }
    }

    // The outer box is the anchor the DropdownMenu positions itself against, so the menu opens at
    // the button.
    Box(
        modifier = Modifier.size(36.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .semantics(mergeDescendants = true) {
                    contentDescription =
                        "${strings.outputLanguage}: ${localizedConversationLanguageName(outgoingLanguage, resolvedUiLanguage)}"
                }
                .clickable(role = Role.Button) { expanded = true },
            contentAlignment = Alignment.Center,
        ) {
            DesktopLanguageFlag(outgoingLanguage, Modifier.size(20.dp))
            // Shows the outgoing code as a badge in the bottom-right corner, for example "pt"
            // becomes "PT"; Locale.US keeps the uppercase mapping independent of the machine's
            // default locale.
            Text(
                text = outgoingLanguage.uppercase(Locale.US),
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(999.dp))
                    .padding(horizontal = 2.dp),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 9.sp,
                maxLines = 1,
            )
        }
        ConversationLanguageDropdown(
            expanded = expanded,
            onDismissRequest = dismissMenu,
            focusRequester = menuFocusRequester,
            modifier = Modifier.width(measuredWidth.finalWidthDp.dp),
        ) {
            Column(
                modifier = Modifier
                    .heightIn(max = 480.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // Copying the state into a local val lets the when below treat it as non-null, and
                // the onSelect lambda captures this exact row.
                val selectedRow = editingRow
                if (selectedRow == null) {
                    conversationLanguageMenuRows(outgoingLanguage).forEach { row ->
                        val label = labelFor(strings, row)
                        // A null tone shows a dash, while a null gender is handled by
                        // localizedGenderLabel, which shows its unspecified label.
                        val value = when (row) {
                            ConversationLanguageMenuRow.INPUT_LANGUAGE ->
                                localizedConversationLanguageName(readingLanguage, resolvedUiLanguage)
                            ConversationLanguageMenuRow.OUTPUT_LANGUAGE ->
                                localizedConversationLanguageName(outgoingLanguage, resolvedUiLanguage)
                            ConversationLanguageMenuRow.TONE ->
                                chatTone?.let { localizedToneLabel(it, resolvedUiLanguage) } ?: "—"
                            ConversationLanguageMenuRow.GENDER ->
                                localizedGenderLabel(contactGender, resolvedUiLanguage)
                        }
                        val enabled = when (row) {
                            ConversationLanguageMenuRow.INPUT_LANGUAGE -> languageEnabled
                            ConversationLanguageMenuRow.OUTPUT_LANGUAGE -> languageEnabled
                            ConversationLanguageMenuRow.TONE -> toneEnabled
                            ConversationLanguageMenuRow.GENDER -> genderEnabled
                        }
                        ConversationLanguageValueRow(
                            label = label,
                            value = value,
                            enabled = enabled,
                            onClick = { editingRow = row },
                        )
                    }
                } else {
                    ConversationLanguageEditor(
                        row = selectedRow,
                        strings = strings,
                        uiLanguage = resolvedUiLanguage,
                        onBack = { editingRow = null },
                        onSelect = { value ->
                            when (selectedRow) {
                                ConversationLanguageMenuRow.INPUT_LANGUAGE -> onReadingLanguageChange(value)
                                ConversationLanguageMenuRow.OUTPUT_LANGUAGE -> onOutgoingLanguageChange(value)
                                ConversationLanguageMenuRow.TONE -> onToneChange(value)
                                ConversationLanguageMenuRow.GENDER -> onGenderChange(value)
                            }
                            editingRow = null
                        },
                    )
                }
            }
        }
    }
}

/**
 * The label takes the remaining width and ellipsizes, and the value sizes to its content; a
 * disabled row is dimmed to 0.48 alpha and ignores clicks.
 */
@Composable
private fun ConversationLanguageValueRow(
    label: String,
    value: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (enabled) 1.0f else 0.48f)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1.0f),
            style = MaterialTheme.typography.bodyMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            text = value,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        AppGlyphIcon(
            glyph = AppGlyph.ChevronDown,
            contentDescription = label,
            size = 14.dp,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Renders a back item labelled with the row's label, followed by one item per option; each option
 * passes its raw code or value, never the localized text, to onSelect.
 */
@Composable
private fun ConversationLanguageEditor(
    row: ConversationLanguageMenuRow,
    strings: ConversationLanguageMenuStrings,
    uiLanguage: String,
    onBack: () -> Unit,
    onSelect: (String) -> Unit,
) {
    DropdownMenuItem(
        text = {
            Text(
                "← ${labelFor(strings, row)}",
                style = MaterialTheme.typography.labelLarge,
            )
        },
        onClick = onBack,
    )
    when (row) {
        ConversationLanguageMenuRow.INPUT_LANGUAGE,
        ConversationLanguageMenuRow.OUTPUT_LANGUAGE,
        -> {
            // Input and output rows share one option list, so both editors offer the same
            // languages, each with its flag and a name localized into the UI language.
            SUPPORTED_LANGUAGE_OPTIONS.forEach { option ->
                DropdownMenuItem(
                    text = {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            DesktopLanguageFlag(option.code, Modifier.size(20.dp))
                            Text(localizedConversationLanguageName(option.code, uiLanguage))
                        }
                    },
                    onClick = { onSelect(option.code) },
                )
            }
        }
        ConversationLanguageMenuRow.TONE -> {
            // Tone and gender options pass their raw values, so callers always receive the
            // untranslated value.
            CHAT_TONE_VALUES.forEach { tone ->
                DropdownMenuItem(
                    text = { Text(localizedToneLabel(tone, uiLanguage)) },
                    onClick = { onSelect(tone) },
                )
            }
        }
        ConversationLanguageMenuRow.GENDER -> {
            CONTACT_GENDER_VALUES.forEach { gender ->
                DropdownMenuItem(
                    text = { Text(localizedGenderLabel(gender, uiLanguage)) },
                    onClick = { onSelect(gender) },
                )
            }
        }
    }
}

/**
 * Measures bodyMedium text, the style the value rows use, and recomputes only when the measurer,
 * style or density changes.
 */
@Composable
private fun rememberConversationLanguageMenuWidth(): ConversationLanguageMenuWidthMeasurement {
    val textMeasurer = rememberTextMeasurer()
    val textStyle = MaterialTheme.typography.bodyMedium
    val density = LocalDensity.current
    return remember(textMeasurer, textStyle, density) {
        val widestCandidate = conversationLanguageMenuWidthCandidates()
            .map { candidate ->
                val measuredWidthPx = textMeasurer.measure(
                    text = AnnotatedString(candidate.text),
                    style = textStyle,
                ).size.width
                // Pairs each candidate with its pixel width, so maxBy picks the widest while
                // keeping its description.
                candidate to measuredWidthPx
            }
            .maxBy { it.second }
        // Converts pixels to dp through the current density, for example 300 px at density 2.0
        // gives 150 dp.
        val measuredWidthDp = with(density) { widestCandidate.second.toDp().value }
        // Adds the fixed allowance and rounds up to a multiple of 4 dp, for example 143.2 + 52 =
        // 195.2, 195.2 / 4 = 48.8, ceil gives 49, and 49 × 4 = 196 dp.
        val finalWidthDp = kotlin.math.ceil((measuredWidthDp + MENU_WIDTH_ALLOWANCE_DP) / 4.0f) * 4.0f
        // Only finalWidthDp is read by the button; the description and the raw text width are
        // carried along with it.
        ConversationLanguageMenuWidthMeasurement(
            longestCombination = widestCandidate.first.description,
            measuredTextWidthDp = measuredWidthDp,
            finalWidthDp = finalWidthDp,
        )
    }
}

/**
 * For each UI language in MENU_UI_LANGUAGES it builds a candidate for every label and value pair
 * the value list can show: both language rows for every supported language, plus every tone and
 * every gender. Each text joins the label and value with four spaces, and the fixed allowance is
 * added to the widest one afterwards.
 */
private fun conversationLanguageMenuWidthCandidates(): List<MenuWidthCandidate> {
    return buildList {
        MENU_UI_LANGUAGES.forEach { uiLanguage ->
            val strings = conversationLanguageMenuStrings(uiLanguage)
            SUPPORTED_LANGUAGE_OPTIONS.forEach { option ->
                val value = localizedConversationLanguageName(option.code, uiLanguage)
                listOf(
                    ConversationLanguageMenuRow.INPUT_LANGUAGE,
                    ConversationLanguageMenuRow.OUTPUT_LANGUAGE,
                ).forEach { row ->
                    val label = labelFor(strings, row)
                    add(
                        MenuWidthCandidate(
                            description = "$uiLanguage/${option.code}: $label + $value",
                            text = "$label    $value",
                        ),
                    )
                }
            }
            CHAT_TONE_VALUES.forEach { tone ->
                val value = localizedToneLabel(tone, uiLanguage)
                add(
                    MenuWidthCandidate(
                        description = "$uiLanguage/tone-$tone: ${strings.tone} + $value",
                        text = "${strings.tone}    $value",
                    ),
                )
            }
            CONTACT_GENDER_VALUES.forEach { gender ->
                val value = localizedGenderLabel(gender, uiLanguage)
                add(
                    MenuWidthCandidate(
                        description = "$uiLanguage/gender-$gender: ${strings.gender} + $value",
                        text = "${strings.gender}    $value",
                    ),
                )
            }
        }
    }
}

/**
 * An exhaustive mapping from row to the localized label, used by the value rows, the editor's back
 * item and the width candidates alike.
 */
private fun labelFor(
    strings: ConversationLanguageMenuStrings,
    row: ConversationLanguageMenuRow,
): String = when (row) {
    ConversationLanguageMenuRow.INPUT_LANGUAGE -> strings.inputLanguage
    ConversationLanguageMenuRow.OUTPUT_LANGUAGE -> strings.outputLanguage
    ConversationLanguageMenuRow.TONE -> strings.tone
    ConversationLanguageMenuRow.GENDER -> strings.gender
}

private data class ConversationLanguageMenuStrings(
    val inputLanguage: String,
    val outputLanguage: String,
    val tone: String,
    val gender: String,
)

/**
 * Resolving again here lets callers pass raw codes; any code that does not resolve to "ms", "ta"
 * or "zh" gets the English labels.
 */
private fun conversationLanguageMenuStrings(uiLanguage: String): ConversationLanguageMenuStrings = when (resolveUiLanguageCode(uiLanguage)) {
    "ms" -> ConversationLanguageMenuStrings(
        inputLanguage = "Bahasa masukan",
        outputLanguage = "Bahasa keluaran",
        tone = "Nada",
        gender = "Jantina",
    )
    "ta" -> ConversationLanguageMenuStrings(
        inputLanguage = "உள்ளீட்டு மொழி",
        outputLanguage = "வெளியீட்டு மொழி",
        tone = "தொனி",
        gender = "பாலினம்",
    )
    "zh" -> ConversationLanguageMenuStrings(
        inputLanguage = "输入语言",
        outputLanguage = "输出语言",
        tone = "语气",
        gender = "性别",
    )
    else -> ConversationLanguageMenuStrings(
        inputLanguage = "Input language",
        outputLanguage = "Output language",
        tone = "Tone",
        gender = "Gender",
    )
}

/**
 * The language code is lowercased before matching, while the UI language picks the table. Each of
 * the three tables covers the same eighteen codes, and any other code, or any other UI language,
 * falls back to languageOptionFor(code).label with the code as given.
 */
private fun localizedConversationLanguageName(code: String, languageCode: String): String {
    val normalizedCode = code.lowercase(Locale.ROOT)
    return when (resolveUiLanguageCode(languageCode)) {
        "ms" -> when (normalizedCode) {
            "ar" -> "Arab"
            "bn" -> "Bengali"
            "de" -> "Jerman"
            "en" -> "Inggeris"
            "es" -> "Sepanyol"
            "fr" -> "Perancis"
            "hi" -> "Hindi"
            "id" -> "Indonesia"
            "it" -> "Itali"
            "ja" -> "Jepun"
            "ko" -> "Korea"
            "ms" -> "Melayu"
            "pt" -> "Portugis"
            "ta" -> "Tamil"
            "th" -> "Thai"
            "ur" -> "Urdu"
            "vi" -> "Vietnam"
            "zh" -> "Cina"
            else -> languageOptionFor(code).label
        }
        "ta" -> when (normalizedCode) {
            "ar" -> "அரபி"
            "bn" -> "பெங்காலி"
            "de" -> "ஜெர்மன்"
            "en" -> "ஆங்கிலம்"
            "es" -> "ஸ்பானிஷ்"
            "fr" -> "பிரஞ்சு"
            "hi" -> "ஹிந்தி"
            "id" -> "இந்தோனேசியம்"
            "it" -> "இத்தாலியன்"
            "ja" -> "ஜப்பானியம்"
            "ko" -> "கொரியம்"
            "ms" -> "மலாய்"
            "pt" -> "போர்த்துகீஸ்"
            "ta" -> "தமிழ்"
            "th" -> "தாய்"
            "ur" -> "உர்து"
            "vi" -> "வியட்நாமியம்"
            "zh" -> "சீனம்"
            else -> languageOptionFor(code).label
        }
        "zh" -> when (normalizedCode) {
            "ar" -> "阿拉伯语"
            "bn" -> "孟加拉语"
            "de" -> "德语"
            "en" -> "英语"
            "es" -> "西班牙语"
            "fr" -> "法语"
            "hi" -> "印地语"
            "id" -> "印尼语"
            "it" -> "意大利语"
            "ja" -> "日语"
            "ko" -> "韩语"
            "ms" -> "马来语"
            "pt" -> "葡萄牙语"
            "ta" -> "泰米尔语"
            "th" -> "泰语"
            "ur" -> "乌尔都语"
            "vi" -> "越南语"
            "zh" -> "中文"
            else -> languageOptionFor(code).label
        }
        else -> languageOptionFor(code).label
    }
}

/**
 * Matches five tone values case-insensitively; an unknown tone is returned as given in Tamil and
 * Chinese, but with its first character uppercased in Malay and the default branch, so "casual"
 * becomes "Casual" in English.
 */
private fun localizedToneLabel(tone: String, languageCode: String): String {
    return when (resolveUiLanguageCode(languageCode)) {
        "ms" -> when (tone.lowercase(Locale.ROOT)) {
            "friendly" -> "Mesra"
            "casual" -> "Santai"
            "formal" -> "Formal"
            "polite" -> "Sopan"
            "concise" -> "Ringkas"
            else -> tone.replaceFirstChar { character -> character.uppercase(Locale.ROOT) }
        }
        "ta" -> when (tone.lowercase(Locale.ROOT)) {
            "friendly" -> "நட்பான"
            "casual" -> "இயல்பான"
            "formal" -> "முறையான"
            "polite" -> "மரியாதையான"
            "concise" -> "சுருக்கமான"
            else -> tone
        }
        "zh" -> when (tone.lowercase(Locale.ROOT)) {
            "friendly" -> "友好"
            "casual" -> "随意"
            "formal" -> "正式"
            "polite" -> "礼貌"
            "concise" -> "简洁"
            else -> tone
        }
        else -> tone.replaceFirstChar { character -> character.uppercase(Locale.ROOT) }
    }
}

private fun localizedGenderLabel(gender: String?, languageCode: String): String {
    // Null or blank input becomes "unspecified", so the default branch shows "Unspecified" and the
    // other branches fall to their not-specified label; any unrecognized value behaves the same
    // way outside the default branch.
    val normalized = gender?.takeIf { it.isNotBlank() }?.lowercase(Locale.ROOT) ?: "unspecified"
    return when (resolveUiLanguageCode(languageCode)) {
        "ms" -> when (normalized) {
            "female" -> "Perempuan"
            "male" -> "Lelaki"
            "neutral" -> "Neutral"
            else -> "Tidak dinyatakan"
        }
        "ta" -> when (normalized) {
            "female" -> "பெண்"
            "male" -> "ஆண்"
            "neutral" -> "பாலினம் அற்ற"
            else -> "குறிப்பிடவில்லை"
        }
        "zh" -> when (normalized) {
            "female" -> "女"
            "male" -> "男"
            "neutral" -> "中性"
            else -> "未指定"
        }
        else -> normalized.replaceFirstChar { character -> character.uppercase(Locale.ROOT) }
    }
}

/**
 * Added to the widest measured text before rounding up to a multiple of 4 dp.
 */
private const val MENU_WIDTH_ALLOWANCE_DP = 52.0f
/**
 * The UI languages whose labels are measured for the menu width; these match the localized
 * branches of the string helpers plus English, so every localized label fits.
 */
private val MENU_UI_LANGUAGES = listOf("en", "zh", "ms", "ta")
