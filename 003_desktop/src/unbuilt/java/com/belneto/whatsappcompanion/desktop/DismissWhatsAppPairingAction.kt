/*
 * Binds dismissWhatsAppPairing to one DesktopChatState as a no-argument callback for closing
 * WhatsApp pairing.
 */
package com.belneto.whatsappcompanion.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

private class DismissWhatsAppPairingAction(
  receiver: Any,
) : FunctionReferenceImpl(0, receiver, DesktopChatStateWhatsAppPairingKt::class.java, "dismissWhatsAppPairing", "dismissWhatsAppPairing(Lcom/belneto/whatsappcompanion/desktop/DesktopChatState;)V", 1), Function0<Unit> {
  /**
   * The stored receiver must be a DesktopChatState, or the cast throws.
   */
  override fun invoke() {
    dismissWhatsAppPairing(receiver as DesktopChatState)
  }
}
