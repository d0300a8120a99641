/*
 * The stages of the clear-chat flow: no dialog, or waiting for confirmation.
 */
package com.belneto.whatsappcompanion.desktop

enum class ClearChatStage {
    Hidden,
    Confirm,
}
