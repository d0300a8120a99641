/*
 * One selectable account for import; connected defaults to true and the status label is optional.
 */
package com.belneto.whatsappcompanion.desktop

data class ImportAccountOption(
    val accountId: String,
    val label: String,
    val statusLabel: String? = null,
    val connected: Boolean = true,
)
