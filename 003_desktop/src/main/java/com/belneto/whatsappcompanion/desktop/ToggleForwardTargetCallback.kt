/*
 * Passes each ForwardTargetOption it receives to state.toggleForwardTarget, as a one-argument
 * function value.
 */
package com.belneto.whatsappcompanion.desktop

internal class ToggleForwardTargetCallback(
    private val state: DesktopChatState
) : Function1<ForwardTargetOption, Unit> {
    override fun invoke(target: ForwardTargetOption): Unit = state.toggleForwardTarget(target)
}
