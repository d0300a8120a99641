/*
 * A key function that ignores its item and always returns null.
 */
package com.belneto.whatsappcompanion.desktop

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
