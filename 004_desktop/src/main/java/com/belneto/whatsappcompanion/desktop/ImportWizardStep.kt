package com.belneto.whatsappcompanion.desktop

/**
 * The steps of the import wizard, in order.
 */
enum class ImportWizardStep {
    /**
     * Default step of ImportWizardState; declaration order is the wizard's order.
     */
    PickSource,
    Branch,
    ArchiveContents,
    SaveLocation,
    Encryption,
    Done,
}
