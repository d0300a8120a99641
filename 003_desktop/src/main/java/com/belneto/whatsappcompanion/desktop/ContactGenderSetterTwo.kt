/*
 * File-private String callback that, like ContactGenderSetter, forwards gender to
 * chatState.setContactGender.
 */
package com.belneto.whatsappcompanion.desktop

private class ContactGenderSetterTwo(private val chatState: DesktopChatState) : (String) -> Unit {
    override fun invoke(gender: String) = chatState.setContactGender(gender)
}
