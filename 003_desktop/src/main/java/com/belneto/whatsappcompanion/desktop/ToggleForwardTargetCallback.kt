package com.belneto.whatsappcompanion.desktop

/**
 * Turns toggleForwardTarget into a one-argument callback bound to one DesktopChatState.
 */
internal class ToggleForwardTargetCallback(
    private val receiver: DesktopChatState
) : Function1<ForwardTargetOption, Unit> {
    override fun invoke(item: ForwardTargetOption): Unit = receiver.toggleForwardTarget(item)
}
