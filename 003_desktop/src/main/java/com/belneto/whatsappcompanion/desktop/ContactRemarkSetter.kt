/*
 * Callback that takes a nullable String, so a null remark reaches chatState.setContactRemark as
 * null.
 */
package com.belneto.whatsappcompanion.desktop

internal class ContactRemarkSetter(private val chatState: DesktopChatState) : (String?) -> Unit {
    override fun invoke(remark: String?) = chatState.setContactRemark(remark)
}
