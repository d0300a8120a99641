package com.belneto.whatsappcompanion.desktop

/** Install status together with the associated command. */
internal data class DesktopInstallOutcome(
    val status: DesktopInstallStatus,
    val command: List<String> = emptyList(),
)
