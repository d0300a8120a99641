/*
 * Binds submitWhatsAppPairing to one DesktopChatState as a two-argument callback: a required
 * String and a second one that may be null.
 */
package com.belneto.whatsappcompanion.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

private class SubmitWhatsAppPairingAction(
  receiver: Any,
) : FunctionReferenceImpl(2, receiver, DesktopChatStateWhatsAppPairingKt::class.java, "submitWhatsAppPairing", "submitWhatsAppPairing(Lcom/belneto/whatsappcompanion/desktop/DesktopChatState;Ljava/lang/String;Ljava/lang/String;)V", 1), Function2<String, String?, Unit> {
  /**
   * Both values go through in order, with a null second value kept as null.
   */
  override fun invoke(p1: String, p2: String?) {
    submitWhatsAppPairing(receiver as DesktopChatState, p1, p2)
  }
}
