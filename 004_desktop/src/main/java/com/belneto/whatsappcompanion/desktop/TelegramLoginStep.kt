/*
 * Four login stages, Phone, Code, Password and Invalid, with ordinals in declaration order.
 */
package com.belneto.whatsappcompanion.desktop

enum class TelegramLoginStep {
    Phone,
    Code,
    Password,
    Invalid,
}
