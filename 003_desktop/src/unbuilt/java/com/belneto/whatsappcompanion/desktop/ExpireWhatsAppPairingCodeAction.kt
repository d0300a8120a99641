/*
 * Binds expireWhatsAppPairingCode to one DesktopChatState as a no-argument callback that marks the
 * pairing code expired.
 */
package com.belneto.whatsappcompanion.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

private class ExpireWhatsAppPairingCodeAction(
  receiver: Any,
) : FunctionReferenceImpl(0, receiver, DesktopChatStateWhatsAppPairingKt::class.java, "expireWhatsAppPairingCode", "expireWhatsAppPairingCode(Lcom/belneto/whatsappcompanion/desktop/DesktopChatState;)V", 1), Function0<Unit> {
  /**
   * The stored receiver must be a DesktopChatState, or the cast throws.
   */
  override fun invoke() {
    expireWhatsAppPairingCode(receiver as DesktopChatState)
  }
}
