/*
 * Records a message's server position as a page number and an index within that page.
 */
package com.belneto.whatsappcompanion.desktop

data class ServerOrder(val page: Int, val indexInPage: Int)
