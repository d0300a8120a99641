package com.belneto.whatsappcompanion

/** Calendar size of one planned volume, from coarsest to finest. */
enum class FcaGranularity { YEAR, HALF, QUARTER, MONTH }
