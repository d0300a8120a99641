package com.belneto.whatsappcompanion

/**
 * Raised when the server refuses a request until payment is made.
 * [code] names the reason; [isQuota] tells whether a quota ran out.
 */
class PaymentRequiredException(
    val code: String,
    message: String,
) : Exception(message) {
    /**
     * True for "quota_exceeded" or any code ending "_quota_exceeded", such as
     * "daily_quota_exceeded"; "quota_exceeded_x" is false.
     */
    val isQuota: Boolean
        get() = code == "quota_exceeded" || code.endsWith("_quota_exceeded")
}
