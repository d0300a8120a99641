/*
 * Holds the open editor session, or a notice left after closing.
 */
package com.belneto.whatsappcompanion.desktop

data class MediaImageEditorState(val session: MediaImageEditorUi? = null, val closedNotice: MediaEditorNotice? = null)
