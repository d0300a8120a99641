/*
 * A function object that ignores its argument and always returns null.
 */
package com.belneto.whatsappcompanion.desktop

private object NullItemType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
