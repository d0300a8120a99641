/*
 * A no-argument callback that forwards each call to the state's mediaViewerOpenEditor.
 */
package com.belneto.whatsappcompanion.desktop

internal class OpenEditorAction(private val state: DesktopChatState) :
    Function0<Unit> {
    override fun invoke() {
        state.mediaViewerOpenEditor()
    }
}
