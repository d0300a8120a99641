/*
 * A one-argument callback that passes the given message on to the state's
 * mediaViewerSelectFromGrid.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatMessage

internal class SelectFromGridAction(private val state: DesktopChatState) :
    Function1<ChatMessage, Unit> {
    override fun invoke(msg: ChatMessage) {
        state.mediaViewerSelectFromGrid(msg)
    }
}
