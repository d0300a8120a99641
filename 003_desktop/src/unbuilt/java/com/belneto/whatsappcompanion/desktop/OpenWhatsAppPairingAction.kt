/*
 * Binds openWhatsAppPairing to one DesktopChatState as a one-argument callback whose String may be
 * null.
 */
package com.belneto.whatsappcompanion.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

private class OpenWhatsAppPairingAction(
  receiver: Any,
) : FunctionReferenceImpl(1, receiver, DesktopChatStateWhatsAppPairingKt::class.java, "openWhatsAppPairing", "openWhatsAppPairing(Lcom/belneto/whatsappcompanion/desktop/DesktopChatState;Ljava/lang/String;)V", 1), Function1<String?, Unit> {
  /**
   * Null is passed on to openWhatsAppPairing as is, and the receiver is cast on each call.
   */
  override fun invoke(p1: String?) {
    openWhatsAppPairing(receiver as DesktopChatState, p1)
  }
}
