/*
 * A key function that returns null for every item.
 */
package com.belneto.whatsappcompanion.desktop

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
