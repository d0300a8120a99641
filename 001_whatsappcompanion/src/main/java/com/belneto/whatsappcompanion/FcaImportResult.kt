/*
 * Carries an archive import's outcome: either a ready plan or a refusal reason.
 */
package com.belneto.whatsappcompanion

sealed interface FcaImportResult {
    data class Ready(val plan: FcaImportPlan) : FcaImportResult
    data class Refused(val reason: FcaImportRefusal) : FcaImportResult
}
