/*
 * Maps any item, including null, to a null key, ignoring the item.
 */
package com.belneto.whatsappcompanion.desktop

object DefaultItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
