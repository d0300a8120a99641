package com.belneto.whatsappcompanion.desktop

/** The panel's finished product: where the archives are, and the one recovery code shown for them. */
data class ImportWizardOutcome(
    val directory: String,
    val archives: List<PlannedAccountArchive>,
    val recoveryCode: String,
)
