/*
 * Binds setForwardTranslate to one DesktopChatState as a Boolean callback, which suits a toggle's
 * change handler.
 */
package com.belneto.whatsappcompanion.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

private class ForwardTranslateToggle(
  receiver: Any,
) : FunctionReferenceImpl(1, receiver, DesktopChatStateForwardingKt::class.java, "setForwardTranslate", "setForwardTranslate(Lcom/belneto/whatsappcompanion/desktop/DesktopChatState;Z)V", 1), Function1<Boolean, Unit> {
  /**
   * The Boolean goes straight through, so true and false both reach setForwardTranslate.
   */
  override fun invoke(p1: Boolean) {
    setForwardTranslate(receiver as DesktopChatState, p1)
  }
}
