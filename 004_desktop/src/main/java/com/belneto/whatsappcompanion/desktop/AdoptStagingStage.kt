/*
 * The adopt dialog is either hidden or waiting for confirmation.
 */
package com.belneto.whatsappcompanion.desktop

enum class AdoptStagingStage {
    Hidden,
    Confirm
}
