/*
 * Binds deleteHistoryAccount to one DesktopChatState as a one-argument callback that takes a
 * non-null String.
 */
package com.belneto.whatsappcompanion.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

private class DeleteHistoryAccountAction(
  receiver: Any,
) : FunctionReferenceImpl(1, receiver, DesktopChatStateAccountManagementKt::class.java, "deleteHistoryAccount", "deleteHistoryAccount(Lcom/belneto/whatsappcompanion/desktop/DesktopChatState;Ljava/lang/String;)V", 1), Function1<String, Unit> {
  /**
   * The String is passed through unchanged, and the receiver is cast on each call.
   */
  override fun invoke(p1: String) {
    deleteHistoryAccount(receiver as DesktopChatState, p1)
  }
}
