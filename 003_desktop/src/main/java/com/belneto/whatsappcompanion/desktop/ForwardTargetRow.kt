package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * One row of the forward picker list: the target's checkbox, title and channel, and its send
 * result once per-target lines are shown. The row is drawn by [ForwardTargetItem] for this single
 * target; a null language is passed on as "", which the forward strings treat the same way.
 */
@Composable
internal fun LazyItemScope.ForwardTargetRow(
    target: ForwardTargetOption,
    session: DesktopForwardSession,
    onToggle: (ForwardTargetOption) -> Unit,
    showPerTargetResults: Boolean,
    uiLanguage: String?,
) {
    val item = remember(target, session, onToggle, showPerTargetResults, uiLanguage) {
        ForwardTargetItem(listOf(target), session, onToggle, showPerTargetResults, uiLanguage.orEmpty())
    }
    item(this, 0)
}
