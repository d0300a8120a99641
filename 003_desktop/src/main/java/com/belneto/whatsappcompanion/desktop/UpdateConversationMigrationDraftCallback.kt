/*
 * Three-argument callback that passes summary, voice tone and preferences, each possibly null,
 * straight to updateConversationMigrationDraft in that order.
 */
package com.belneto.whatsappcompanion.desktop

internal class UpdateConversationMigrationDraftCallback(
    private val state: DesktopChatState,
) : (String?, String?, String?) -> Unit {
    override fun invoke(summary: String?, voiceTone: String?, preferences: String?) =
        state.updateConversationMigrationDraft(summary, voiceTone, preferences)
}
