@file:JvmName("ChatsCompletenessKt")

package com.belneto.whatsappcompanion

/**
 * Reads as a positive at the call sites — `if (x.saysRowsWereCut)`, not `if (!x.saysWholeScope)`.
 * A null receiver answers `false`.
 */
val ChatsCompleteness?.saysRowsWereCut: Boolean get() = this?.meansRowsWereCut ?: false

/** Whether the response states it covers the whole scope; a null receiver answers `false`. */
val ChatsCompleteness?.saysWholeScope: Boolean get() = this?.complete ?: false
