package com.belneto.whatsappcompanion.desktop

import kotlinx.coroutines.flow.FlowCollector

/**
 * The [FlowCollector] that acts on each emission from
 * [watchOpenedMediaKey]'s `snapshotFlow`: closes the open viewer as soon
 * as the emitted key no longer matches the key it was opened under.
 */
internal class OpenedMediaKeyCollector(
    private val chatState: DesktopChatState,
    private val openedKey: Triple<String?, Int, Int>,
) : FlowCollector<Triple<String?, Int, Int>> {
    override suspend fun emit(value: Triple<String?, Int, Int>) {
        // Any change in any of the three parts closes the viewer. Once it is closed, later
        // emissions do nothing, so a key that changes back never reopens it.
        if (chatState.mediaViewer.open && value != openedKey) {
            chatState.closeMediaViewer()
        }
    }
}
