/*
 * Binds one target to the toggle callback as a no-argument action that toggles it.
 */
package com.belneto.whatsappcompanion.desktop

internal class ForwardPickerToggleTarget(
    private val onToggleTarget: (ForwardTargetOption) -> Unit,
    private val target: ForwardTargetOption,
) : () -> Unit {
    override fun invoke() {
        onToggleTarget(target)
    }
}
