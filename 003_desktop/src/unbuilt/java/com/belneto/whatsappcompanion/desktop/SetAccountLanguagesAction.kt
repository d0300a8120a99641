/*
 * Binds setAccountLanguages to one DesktopChatState as a three-argument callback in which every
 * String may be null.
 */
package com.belneto.whatsappcompanion.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

private class SetAccountLanguagesAction(
  receiver: Any,
) : FunctionReferenceImpl(3, receiver, DesktopChatStateAccountSettingsKt::class.java, "setAccountLanguages", "setAccountLanguages(Lcom/belneto/whatsappcompanion/desktop/DesktopChatState;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", 1), Function3<String?, String?, String?, Unit> {
  /**
   * All three values go through in order, nulls included, and the receiver is cast on each call.
   */
  override fun invoke(p1: String?, p2: String?, p3: String?) {
    setAccountLanguages(receiver as DesktopChatState, p1, p2, p3)
  }
}
