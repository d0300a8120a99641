package com.belneto.whatsappcompanion.desktop

// Default per-item lambda: every item maps to null.
object ForwardPickerNoKey : (Any?) -> Void? {
    /**
     * Declared as Void?, so the only value it can return is null.
     */
    override fun invoke(item: Any?): Void? = null
}
