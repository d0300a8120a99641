/*
 * Wraps one target's toggle as a Boolean callback whose checked value is ignored.
 */
package com.belneto.whatsappcompanion.desktop

internal class ForwardPickerCheckChange(
    private val writable: Boolean,
    private val canSelect: Boolean,
    private val session: DesktopForwardSession,
    private val onToggleTarget: (ForwardTargetOption) -> Unit,
    private val target: ForwardTargetOption,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Skipped when read-only, unselectable, or already submitted.
        if (writable && canSelect && !session.submitted) onToggleTarget(target)
    }
}
