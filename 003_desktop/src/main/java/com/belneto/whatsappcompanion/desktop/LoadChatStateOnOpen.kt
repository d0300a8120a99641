/*
 * Loads categories, the assistant memory gate and the AI channel into the chat state, one after
 * another.
 */
package com.belneto.whatsappcompanion.desktop

internal class LoadChatStateOnOpen(
  private val state: DesktopChatState,
) {
  suspend operator fun invoke() {
    state.loadCategories()
    state.loadAssistantMemoryGate()
    state.loadAiChannel()
  }
}
