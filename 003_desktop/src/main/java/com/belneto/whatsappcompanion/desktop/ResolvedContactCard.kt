/*
 * Holds a contact card's name and phone number, either possibly null.
 */
package com.belneto.whatsappcompanion.desktop

internal data class ResolvedContactCard(
    val name: String?,
    val phone: String?,
)
