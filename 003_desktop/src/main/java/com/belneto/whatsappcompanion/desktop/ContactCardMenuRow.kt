/*
 * Lists the rows a contact card menu offers; currently only copying the number.
 */
package com.belneto.whatsappcompanion.desktop

enum class ContactCardMenuRow {
    CopyNumber,
}
