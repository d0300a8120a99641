package com.belneto.whatsappcompanion.desktop

/**
 * The import wizard's immutable state.
 */
data class ImportWizardState(
    val step: ImportWizardStep = ImportWizardStep.PickSource,
    val source: ImportSource? = null,
    val selectedAccountIds: Set<String> = emptySet(),
    val droppedFilePaths: List<String> = emptyList(),
    val contents: ImportContents = ImportContents.CHATS_AND_MEDIA,
    val saveDirectory: String? = null,
    val password: String = "",
    val passwordAgain: String = "",
    val busy: Boolean = false,
) {
    /** Derived from [source]; null until a source is picked. */
    val branch: ImportBranch? get() = source?.let(::branchOf)
}
