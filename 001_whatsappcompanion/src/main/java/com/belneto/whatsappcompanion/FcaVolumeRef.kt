package com.belneto.whatsappcompanion

/**
 * Reference to one part of a multi-volume archive —
 * [archiveId] ties all parts of one logical archive together, [index] says
 * which part this is, [total] says how many parts there are.
 */
data class FcaVolumeRef(val index: Int, val total: Int, val archiveId: String)
