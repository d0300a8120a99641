/*
 * Keeps undo/redo history as an immutable value; each call returns a new copy. add clears redo and
 * moves the oldest done ops past limit into committed, where they can no longer be undone. undo
 * and redo move the last op between done and undone.
 */
package com.belneto.whatsappcompanion.desktop

data class EditHistory(
    val committed: List<EditOp> = emptyList(),
    val done: List<EditOp> = emptyList(),
    val undone: List<EditOp> = emptyList(),
    val limit: Int = EDIT_HISTORY_LIMIT,
) {
    val ops: List<EditOp>
        get() = committed + done

    val canUndo: Boolean
        get() = done.isNotEmpty()

    val canRedo: Boolean
        get() = undone.isNotEmpty()

    fun add(op: EditOp): EditHistory {
        val next = done + op
        // For example, with limit 3 and done [a,b,c], adding d moves a to committed and leaves
        // done as [b,c,d].
        val overflow = (next.size - limit).coerceAtLeast(0)
        return copy(
            committed = committed + next.take(overflow),
            done = next.drop(overflow),
            undone = emptyList(),
        )
    }

    fun undo(): EditHistory {
        if (done.isEmpty()) return this
        return copy(
            done = done.dropLast(1),
            undone = undone + done.last(),
        )
    }

    fun redo(): EditHistory {
        if (undone.isEmpty()) return this
        return copy(
            done = done + undone.last(),
            undone = undone.dropLast(1),
        )
    }
}
