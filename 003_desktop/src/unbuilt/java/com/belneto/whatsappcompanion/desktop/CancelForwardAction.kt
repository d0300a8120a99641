/*
 * Binds cancelForward to one DesktopChatState as a no-argument callback that the UI can call
 * directly.
 */
package com.belneto.whatsappcompanion.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

private class CancelForwardAction(
  receiver: Any,
) : FunctionReferenceImpl(0, receiver, DesktopChatStateForwardingKt::class.java, "cancelForward", "cancelForward(Lcom/belneto/whatsappcompanion/desktop/DesktopChatState;)V", 1), Function0<Unit> {
  /**
   * The stored receiver must be a DesktopChatState, or the cast throws.
   */
  override fun invoke() {
    cancelForward(receiver as DesktopChatState)
  }
}
