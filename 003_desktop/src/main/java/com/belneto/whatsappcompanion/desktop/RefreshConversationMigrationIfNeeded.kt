/*
 * Asks the state to refresh its conversation migration only when one exists with an id but no
 * context.
 */
package com.belneto.whatsappcompanion.desktop

fun refreshConversationMigrationIfNeeded(state: DesktopChatState) {
    val migration = state.conversationMigration ?: return
    if (migration.migrationId != null && migration.context == null) {
        state.refreshConversationMigration()
    }
}
