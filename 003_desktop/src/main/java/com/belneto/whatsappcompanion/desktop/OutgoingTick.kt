/*
 * Lists the two tick states for an outgoing message.
 */
package com.belneto.whatsappcompanion.desktop

internal enum class OutgoingTick {
    Sent,
    Read
}
