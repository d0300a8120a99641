/*
 * Holds a contact card's name, phone number and vCard text, each nullable.
 */
package com.belneto.whatsappcompanion.desktop

internal data class JsonContactCard(
    val name: String?,
    val phoneNumber: String?,
    val vcard: String?,
)
