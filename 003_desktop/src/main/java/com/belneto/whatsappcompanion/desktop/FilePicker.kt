/*
 * Singleton function object that returns whatever pickFile() returns, which may be null.
 */
package com.belneto.whatsappcompanion.desktop

internal object FilePicker : () -> PickedMedia? {
    override fun invoke(): PickedMedia? = pickFile()
}
