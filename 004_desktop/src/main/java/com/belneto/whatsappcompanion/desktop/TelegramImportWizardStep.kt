/*
 * Four wizard stages whose ordinals follow this order: directory, preview, session, confirm.
 */
package com.belneto.whatsappcompanion.desktop

enum class TelegramImportWizardStep {
    PickDirectory,
    Preview,
    PickSession,
    Confirm,
}
