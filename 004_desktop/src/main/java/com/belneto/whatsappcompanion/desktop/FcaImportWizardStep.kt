package com.belneto.whatsappcompanion.desktop

/**
 * 导入向导的步骤。
 */
enum class FcaImportWizardStep { PickFiles, Credential, Result }
