/*
 * Binds dismissTelegramLogin to one DesktopChatState as a no-argument callback for closing the
 * Telegram login.
 */
package com.belneto.whatsappcompanion.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

private class DismissTelegramLoginAction(
  receiver: Any,
) : FunctionReferenceImpl(0, receiver, DesktopChatStateAccountManagementKt::class.java, "dismissTelegramLogin", "dismissTelegramLogin(Lcom/belneto/whatsappcompanion/desktop/DesktopChatState;)V", 1), Function0<Unit> {
  /**
   * The stored receiver must be a DesktopChatState, or the cast throws.
   */
  override fun invoke() {
    dismissTelegramLogin(receiver as DesktopChatState)
  }
}
