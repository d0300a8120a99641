/*
 * Composables and helpers for the composer's translate action: an icon button and an empty-draft
 * hint, plus the pure functions that feed them text, colours and a reply intent. The caller passes
 * the same showingCandidates flag into the button, which uses it to choose both the icon and the
 * spoken label, so the two always agree. The test-tag constants let UI tests find the button, its
 * glyph and the hint.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belneto.whatsappcompanion.resolveUiLanguageCode

/**
 * Tags are attached with testTag so tests can locate these nodes; renaming one breaks any lookup
 * by the old string.
 */
internal const val COMPOSER_TRANSLATE_BUTTON_TAG = "composer-translate-button"
/**
 * Both labels are fixed strings whatever the UI language; composerTranslateLabel picks between
 * them.
 */
internal const val COMPOSER_TRANSLATE_LABEL = "翻译"
internal const val COMPOSER_REGENERATE_LABEL = "重新生成"
internal const val COMPOSER_TRANSLATE_EMPTY_HINT_TAG = "composer-translate-empty-hint"
internal const val COMPOSER_TRANSLATE_GLYPH_TAG = "composer-translate-glyph"

/**
 * 编辑区内的翻译动作按钮。
 * 图标用「文」+「A」的组合字形，按钮无文字 → 补 contentDescription。
 * 已显示候选时切换为刷新图标，语义为「重新生成」。
 */
@Composable
internal fun ComposerTranslateButton(
    showingCandidates: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // Read once so the refresh icon and both glyph letters start from the same tint; each branch
    // then lowers alpha to 0.38 when disabled.
    val baseTint = MaterialTheme.colorScheme.onSurfaceVariant
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(36.dp)
            .testTag(COMPOSER_TRANSLATE_BUTTON_TAG)
            .semantics {
                // 两态文案由是否显示候选切换：未显示为「翻译」、已显示为「重新生成」。
                contentDescription = composerTranslateLabel(showingCandidates)
            },
        enabled = enabled
    ) {
        // Both icons have a null contentDescription, so screen readers hear only the button's own
        // label.
        if (showingCandidates) {
            // 已显示候选：图标换成刷新，表示「重新生成」。
            Icon(
                imageVector = FloreIcons.of(AppGlyph.Refresh),
                contentDescription = null,
                modifier = Modifier.size(19.dp),
                tint = if (enabled) baseTint else baseTint.copy(alpha = 0.38f)
            )
        } else {
            // 未显示候选：「文」+「A」组合字形，拉丁 A 用强调色。
            val colors = composerTranslateGlyphColors(enabled = enabled, base = baseTint)
            // The glyph box is 16dp inside a 36dp button. Converting dp to sp through LocalDensity
            // divides out the font scale, so the letters keep a fixed rendered size and still fit
            // the box when the user enlarges system text.
            val housingSize = 16.dp
            val wenFontSize = with(LocalDensity.current) { 11.dp.toSp() }
            val latinAFontSize = with(LocalDensity.current) { 10.dp.toSp() }
            // The two letters are pinned to opposite corners and overlap into one mark;
            // clearAndSetSemantics keeps them from being read as separate text.
            Box(
                modifier = Modifier
                    .size(housingSize)
                    .testTag(COMPOSER_TRANSLATE_GLYPH_TAG)
            ) {
                // 「文」：左上、半粗。
                Text(
                    text = "文",
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .clearAndSetSemantics {},
                    color = colors.wen,
                    fontSize = wenFontSize,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = wenFontSize,
                    softWrap = false,
                    maxLines = 1
                )
                // 「A」：右下、稍小、加粗。
                Text(
                    text = "A",
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .clearAndSetSemantics {},
                    color = colors.latinA,
                    fontSize = latinAFontSize,
                    fontWeight = FontWeight.Bold,
                    lineHeight = latinAFontSize,
                    softWrap = false,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * 编辑区内的空草稿提示（空草稿点击翻译时显示）。
 * live region 让读屏在提示出现时播报。
 */
@Composable
internal fun ComposerEmptyTranslateHint(uiLanguage: String?) {
    // Text comes from composerTranslateEmptyHint: a null language becomes "" before resolution,
    // and any code other than ms, ta or zh gets the English line. A polite live region announces
    // it without interrupting current speech.
    Text(
        text = composerTranslateEmptyHint(uiLanguage),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .testTag(COMPOSER_TRANSLATE_EMPTY_HINT_TAG)
            .semantics { liveRegion = LiveRegionMode.Polite },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * Example: true gives "重新生成", false gives "翻译".
 */
internal fun composerTranslateLabel(showingCandidates: Boolean): String =
    if (showingCandidates) COMPOSER_REGENERATE_LABEL else COMPOSER_TRANSLATE_LABEL

/**
 * 空草稿提示文案，按 UI 语言分发（ms / ta / zh，其余为英文）。
 * 由 [ComposerEmptyTranslateHint] 消费。
 */
internal fun composerTranslateEmptyHint(uiLanguage: String?): String =
    when (resolveUiLanguageCode(uiLanguage ?: "")) {
        "ms" -> "Taip dahulu teks yang ingin diterjemahkan"
        "ta" -> "\u0bae\u0bc1\u0ba4\u0bb2\u0bbf\u0bb2\u0bcd \u0bae\u0bca\u0bb4\u0bbf\u0baa\u0bc6\u0baf\u0bb0\u0bcd\u0b95\u0bcd\u0b95 \u0bb5\u0bc7\u0ba3\u0bcd\u0b9f\u0bbf\u0baf\u0ba4\u0bc8 \u0b89\u0bb3\u0bcd\u0bb3\u0bbf\u0b9f\u0bb5\u0bc1\u0bae\u0bcd"
        "zh" -> "先输入要翻译的内容"
        else -> "Type what you want to translate first"
    }

/**
 * Holds one colour per glyph letter so the enabled and disabled cases are computed in one place.
 */
internal data class TranslateGlyphColors(
    val wen: Color,
    val latinA: Color
)

/**
 * 「文」用 [base]，拉丁「A」用 [TranslateAccentOnLight]；未启用时两者都压到 0.38 透明度。
 */
internal fun composerTranslateGlyphColors(
    enabled: Boolean,
    base: Color
): TranslateGlyphColors {
    /**
     * copy sets alpha to 0.38 rather than multiplying it, so a disabled glyph matches the disabled
     * refresh icon whatever alpha base had.
     */
    return TranslateGlyphColors(
        wen = if (enabled) base else base.copy(alpha = 0.38f),
        latinA = if (enabled) TranslateAccentOnLight else TranslateAccentOnLight.copy(alpha = 0.38f)
    )
}

/**
 * 决定把哪个意图交给发送路径。草稿非空 → 用草稿；草稿空且正在显示候选、
 * 候选意图非空 → 用候选意图；否则返回草稿本身。纯函数便于单测。
 */
internal fun desktopReplyIntent(
    draft: String,
    showingCandidates: Boolean,
    candidateIntent: String?
): String = when {
    // isNotBlank treats a whitespace-only draft as empty, so "  " falls through to the candidate
    // check.
    draft.isNotBlank() -> draft
    // Example: draft "", showing candidates, intent "hi" gives "hi". With no usable intent the
    // else branch returns the draft unchanged, even if it is blank.
    showingCandidates && !candidateIntent.isNullOrBlank() -> candidateIntent
    else -> draft
}
