/*
 * Four install results; only VerifyFailed and InstallStartFailed let DesktopInstallOnce retry.
 */
package com.belneto.whatsappcompanion.desktop

enum class DesktopInstallStatus { Started, VerifyFailed, InstallStartFailed, Refused }
