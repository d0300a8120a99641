package com.belneto.whatsappcompanion

/** Why an archive import was refused. */
sealed interface FcaImportRefusal {
    /** One or more volumes of the archive are absent. */
    data class MissingVolumes(
        val missing: List<FcaMissingVolume>,
        val archiveId: String,
        val volumeTotal: Int,
        val scope: FcaScope,
    ) : FcaImportRefusal

    /** No volumes were found. */
    data object NoVolumes : FcaImportRefusal

    /** The credential from the given route did not open the archive. */
    data class WrongKey(val route: FcaCredentialRoute) : FcaImportRefusal

    /** The manifest disagrees with the archive contents. */
    data class ManifestMismatch(val detail: String) : FcaImportRefusal

    /** The stream ended short of the expected chunks. */
    data class TruncatedStream(
        val detail: String,
        val missingFromIndex: Int?,
        val expectedChunks: Int?,
        val foundChunks: Int,
    ) : FcaImportRefusal

    /** A volume or plaintext stream violated a structural invariant. */
    data class Damaged(val detail: String) : FcaImportRefusal
}
