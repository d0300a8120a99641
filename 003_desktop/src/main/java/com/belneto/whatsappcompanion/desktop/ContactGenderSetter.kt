/*
 * String callback that passes the gender value unchanged to chatState.setContactGender.
 */
package com.belneto.whatsappcompanion.desktop

internal class ContactGenderSetter(private val chatState: DesktopChatState) : (String) -> Unit {
    override fun invoke(gender: String) = chatState.setContactGender(gender)
}
