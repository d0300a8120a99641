/*
 * Passes a nullable category to selectCategory, and null goes through as is.
 */
package com.belneto.whatsappcompanion.desktop

internal class SelectCategoryCallback(
    private val state: DesktopChatState,
) : (String?) -> Unit {
    override fun invoke(category: String?) = state.selectCategory(category)
}
