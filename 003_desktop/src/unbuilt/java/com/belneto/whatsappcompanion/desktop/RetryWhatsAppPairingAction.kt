/*
 * Binds retryWhatsAppPairing to one DesktopChatState as a no-argument callback for retrying
 * WhatsApp pairing.
 */
package com.belneto.whatsappcompanion.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

private class RetryWhatsAppPairingAction(
  receiver: Any,
) : FunctionReferenceImpl(0, receiver, DesktopChatStateWhatsAppPairingKt::class.java, "retryWhatsAppPairing", "retryWhatsAppPairing(Lcom/belneto/whatsappcompanion/desktop/DesktopChatState;)V", 1), Function0<Unit> {
  /**
   * The stored receiver must be a DesktopChatState, or the cast throws.
   */
  override fun invoke() {
    retryWhatsAppPairing(receiver as DesktopChatState)
  }
}
