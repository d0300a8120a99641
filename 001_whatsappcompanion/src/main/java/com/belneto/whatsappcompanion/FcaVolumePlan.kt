package com.belneto.whatsappcompanion

/**
 * One planned volume part. partIndex/partCount only diverge
 * from 1/1 when a bucket at the finest in-scope granularity (month) still
 * exceeds the volume threshold on its own and has to be broken at a message
 * boundary instead — see [planFcaVolumes]'s docs.
 */
data class FcaVolumePlan(
    val label: String,
    val granularity: FcaGranularity,
    val partIndex: Int,
    val partCount: Int,
    val firstIndex: Int,
    val lastIndex: Int,
    val estimatedBytes: Long,
) {
    /**
     * Both indices are inclusive, so a part with firstIndex equal to lastIndex holds one message.
     */
    val messageCount: Int get() = lastIndex - firstIndex + 1
    val isSequenceSplit: Boolean get() = partCount > 1
}
