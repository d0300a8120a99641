/*
 * Binds adoptStaging to one DesktopChatState as a two-argument String callback, so the UI can pass
 * it without holding the state itself.
 */
package com.belneto.whatsappcompanion.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

private class AdoptStagingAction(
  receiver: Any,
) : FunctionReferenceImpl(2, receiver, DesktopChatStateAccountManagementKt::class.java, "adoptStaging", "adoptStaging(Lcom/belneto/whatsappcompanion/desktop/DesktopChatState;Ljava/lang/String;Ljava/lang/String;)V", 1), Function2<String, String, Unit> {
  /**
   * The receiver is cast on each call, so a receiver of another type throws.
   */
  override fun invoke(p1: String, p2: String) {
    adoptStaging(receiver as DesktopChatState, p1, p2)
  }
}
