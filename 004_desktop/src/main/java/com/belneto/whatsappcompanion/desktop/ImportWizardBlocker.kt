/*
 * Six blocking conditions, each a missing choice or a password problem.
 */
package com.belneto.whatsappcompanion.desktop

enum class ImportWizardBlocker {
    NO_SOURCE,
    NO_ACCOUNT,
    NO_EXPORT_FILE,
    NO_DIRECTORY,
    PASSWORD_TOO_SHORT,
    PASSWORDS_DIFFER,
}
