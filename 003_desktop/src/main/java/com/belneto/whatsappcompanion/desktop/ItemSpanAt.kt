/*
 * Adapts a per-item span function to the index-based form a lazy grid span callback takes, looking
 * up the item by index.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanAt(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * The grid scope is passed through unchanged, and the index must lie within items or the
     * lookup throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }
}
