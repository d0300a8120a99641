/*
 * Binds submitForward to one DesktopChatState as a no-argument callback that the UI can call
 * directly.
 */
package com.belneto.whatsappcompanion.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

private class SubmitForwardAction(
  receiver: Any,
) : FunctionReferenceImpl(0, receiver, DesktopChatStateForwardingKt::class.java, "submitForward", "submitForward(Lcom/belneto/whatsappcompanion/desktop/DesktopChatState;)V", 1), Function0<Unit> {
  /**
   * The stored receiver must be a DesktopChatState, or the cast throws.
   */
  override fun invoke() {
    submitForward(receiver as DesktopChatState)
  }
}
