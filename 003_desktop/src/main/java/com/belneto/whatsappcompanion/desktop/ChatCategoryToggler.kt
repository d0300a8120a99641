/*
 * Callback that hands the given category string straight to chatState.toggleChatCategory.
 */
package com.belneto.whatsappcompanion.desktop

internal class ChatCategoryToggler(private val chatState: DesktopChatState) : (String) -> Unit {
    override fun invoke(category: String) = chatState.toggleChatCategory(category)
}
