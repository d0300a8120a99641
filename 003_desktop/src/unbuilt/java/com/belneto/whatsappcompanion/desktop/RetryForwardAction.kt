/*
 * Binds retryFailedForward to one DesktopChatState as a no-argument callback for retrying a failed
 * forward.
 */
package com.belneto.whatsappcompanion.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

private class RetryForwardAction(
  receiver: Any,
) : FunctionReferenceImpl(0, receiver, DesktopChatStateForwardingKt::class.java, "retryFailedForward", "retryFailedForward(Lcom/belneto/whatsappcompanion/desktop/DesktopChatState;)V", 1), Function0<Unit> {
  /**
   * The stored receiver must be a DesktopChatState, or the cast throws.
   */
  override fun invoke() {
    retryFailedForward(receiver as DesktopChatState)
  }
}
