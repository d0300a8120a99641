/*
 * Key selector that ignores its argument and returns null for every item.
 */
package com.belneto.whatsappcompanion.desktop

object NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
