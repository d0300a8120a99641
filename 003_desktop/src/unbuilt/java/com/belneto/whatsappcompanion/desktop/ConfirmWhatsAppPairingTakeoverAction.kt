/*
 * Binds confirmWhatsAppPairingTakeover to one DesktopChatState as a no-argument callback, for
 * accepting a pairing takeover.
 */
package com.belneto.whatsappcompanion.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

private class ConfirmWhatsAppPairingTakeoverAction(
  receiver: Any,
) : FunctionReferenceImpl(0, receiver, DesktopChatStateWhatsAppPairingKt::class.java, "confirmWhatsAppPairingTakeover", "confirmWhatsAppPairingTakeover(Lcom/belneto/whatsappcompanion/desktop/DesktopChatState;)V", 1), Function0<Unit> {
  /**
   * The stored receiver must be a DesktopChatState, or the cast throws.
   */
  override fun invoke() {
    confirmWhatsAppPairingTakeover(receiver as DesktopChatState)
  }
}
