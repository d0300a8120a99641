/*
 * Declares one method that supplies a device identifier as a string.
 */
package com.belneto.whatsappcompanion

interface DeviceIdentityProvider {
    fun deviceId(): String
}
