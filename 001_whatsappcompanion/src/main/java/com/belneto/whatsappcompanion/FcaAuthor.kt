/*
 * Holds an author's id, an optional name and a flag for self.
 */
package com.belneto.whatsappcompanion

data class FcaAuthor(
    val id: String,
    val name: String?,
    val isSelf: Boolean,
)
