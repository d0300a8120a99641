package com.belneto.whatsappcompanion.desktop

/** Phase of the in-app update flow. */
enum class InAppUpdatePhase {
    Offer,
    Downloading,
    Ready,
    /**
     * Failure phases are split by step: verification, download, or starting installation.
     */
    VerifyFailed,
    DownloadFailed,
    InstallStartFailed,
}
