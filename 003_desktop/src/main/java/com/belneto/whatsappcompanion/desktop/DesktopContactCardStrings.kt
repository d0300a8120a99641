/*
 * Holds one string, copyNumber; data-class equality compares just that value.
 */
package com.belneto.whatsappcompanion.desktop

data class DesktopContactCardStrings(val copyNumber: String)
