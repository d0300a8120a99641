/*
 * Classifies why an update check failed, carried in the Failed result.
 */
package com.belneto.whatsappcompanion.desktop

enum class DesktopUpdateFailureKind {
    ManifestHttp,
    UnsupportedManifest,
    Network,
    InvalidVersion
}
