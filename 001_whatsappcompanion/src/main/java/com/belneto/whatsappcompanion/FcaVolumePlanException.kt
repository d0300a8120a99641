/*
 * Signals invalid planning input, such as a non-positive threshold or timestamps out of order.
 */
package com.belneto.whatsappcompanion

class FcaVolumePlanException(message: String) : Exception(message)
