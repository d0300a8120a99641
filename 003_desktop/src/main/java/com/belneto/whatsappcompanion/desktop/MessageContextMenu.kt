/*
 * Builds the context menu for one chat message each time it is invoked, adding entries in a fixed
 * order: pin or unpin, forward, save video, copy contact number. Each entry appears only when its
 * own check on the message passes. Every action except copy number hands the same message to its
 * constructor callback, while copy number calls copyContactCardNumber directly.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.ContextMenuItem
import com.belneto.whatsappcompanion.ChatMessage

internal class MessageContextMenu(
    private val showPinAction: Boolean,
    private val uiLanguage: String,
    private val message: ChatMessage,
    private val onToggleMessagePinned: (ChatMessage) -> Unit,
    private val onForwardMessage: (ChatMessage) -> Unit,
    private val onSaveVideoAs: (ChatMessage) -> Unit
) : () -> List<ContextMenuItem> {
    override fun invoke(): List<ContextMenuItem> {
        return buildList {
            // One entry covers both directions, with its label chosen from the message's current
            // pinned state.
            if (showPinAction) {
                val pinnedStrings = desktopPinnedMessageStrings(uiLanguage)
                add(
                    ContextMenuItem(
                        if (message.isPinned) pinnedStrings.unpin else pinnedStrings.pinMessage
                    ) { onToggleMessagePinned(message) }
                )
            }
            if (shouldShowDesktopForwardAction(message)) {
                val strings = desktopForwardStrings(uiLanguage)
                add(ContextMenuItem(strings.forward) { onForwardMessage(message) })
            }
            if (isVideoMessage(message) && saveVideoOffered(message)) {
                add(
                    ContextMenuItem(
                        desktopMediaViewerStrings(uiLanguage).saveAs
                    ) { onSaveVideoAs(message) }
                )
            }
            // A card from which no phone number can be read gets no copy entry, so the action
            // never runs without a number.
            if (shouldRenderContactCard(message) && contactCardPhone(message) != null) {
                val strings = desktopContactCardStrings(uiLanguage)
                add(ContextMenuItem(strings.copyNumber) { copyContactCardNumber(message) })
            }
        }
    }
}
