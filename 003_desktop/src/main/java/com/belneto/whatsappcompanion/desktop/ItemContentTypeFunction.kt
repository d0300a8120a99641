package com.belneto.whatsappcompanion.desktop

/** A content-type lambda reading its item out of a list by index. */
private class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Index must be valid for items; the list lookup throws otherwise.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
