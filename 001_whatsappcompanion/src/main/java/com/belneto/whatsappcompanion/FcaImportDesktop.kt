package com.belneto.whatsappcompanion

/**
 * Desktop `.fca` import entry: decodes each volume's header, unwraps the data
 * key with the supplied credential, reads the volume and hands all volumes to
 * the shared [FcaImportEngine] planning.
 */

/**
 * Open + plan an archive of `.fca` volumes. The same credential is used for
 * every volume. Every failure is returned in-band as
 * [FcaImportResult.Refused].
 */
fun openFcaArchive(
    volumes: List<ByteArray>,
    credential: FcaArchiveCredential,
    existing: List<FcaLocalChat> = emptyList(),
): FcaImportResult {
    // Worked out once so every refusal names the same credential route.
    val route = routeOf(credential)
    val volumeContents = mutableListOf<FcaVolumeContents>()
    for (volumeBytes in volumes) {
        // Any failing volume ends the whole import at once; contents read from earlier volumes are
        // dropped, so no partial plan is returned.
        val header = try {
            FcaHeader.decode(volumeBytes)
        } catch (error: Exception) {
            return FcaImportResult.Refused(FcaImportEngine.refusalFrom(error, route))
        }
        // One credential → one DEK per volume.
        val dek = try {
            when (credential) {
                is FcaArchiveCredential.Password ->
                    openFcaWithPassword(header, credential.secret)
                is FcaArchiveCredential.RecoveryCode ->
                    openFcaWithRecoveryCode(header, credential.code)
            }
        } catch (error: Exception) {
            return FcaImportResult.Refused(FcaImportEngine.refusalFrom(error, route))
        }
        val contents = try {
            readFcaVolume(volumeBytes, FcaXChaCha20Poly1305(), dek)
        } catch (error: Exception) {
            // The key is wiped on the failure path as well as after a successful read.
            dek.fill(0)
            return FcaImportResult.Refused(FcaImportEngine.refusalFrom(error, route))
        }
        dek.fill(0)
        volumeContents.add(contents)
    }
    // Planning starts only once every volume has been decoded, unwrapped and read.
    return FcaImportEngine.planVolumes(volumeContents, existing)
}

private fun routeOf(credential: FcaArchiveCredential): FcaCredentialRoute = when (credential) {
    is FcaArchiveCredential.Password -> FcaCredentialRoute.PASSWORD
    is FcaArchiveCredential.RecoveryCode -> FcaCredentialRoute.RECOVERY_CODE
}
