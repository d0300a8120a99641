/*
 * Suspending action that awaits the state's loadChatCategories and does nothing more.
 */
package com.belneto.whatsappcompanion.desktop

internal suspend fun loadChatCategoriesAction(
    state: DesktopChatState
) {
    state.loadChatCategories()
}
