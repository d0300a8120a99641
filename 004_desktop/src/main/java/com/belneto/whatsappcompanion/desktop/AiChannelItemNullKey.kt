/*
 * A key function that ignores its item and always returns null.
 */
package com.belneto.whatsappcompanion.desktop

private object AiChannelItemNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
