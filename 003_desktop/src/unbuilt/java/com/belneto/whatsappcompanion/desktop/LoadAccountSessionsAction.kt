/*
 * Binds loadAccountSessions to one DesktopChatState as a no-argument callback for loading account
 * sessions.
 */
package com.belneto.whatsappcompanion.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

private class LoadAccountSessionsAction(
  receiver: Any,
) : FunctionReferenceImpl(0, receiver, DesktopChatStateAccountManagementKt::class.java, "loadAccountSessions", "loadAccountSessions(Lcom/belneto/whatsappcompanion/desktop/DesktopChatState;)V", 1), Function0<Unit> {
  /**
   * The stored receiver must be a DesktopChatState, or the cast throws.
   */
  override fun invoke() {
    loadAccountSessions(receiver as DesktopChatState)
  }
}
