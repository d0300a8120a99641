package com.belneto.whatsappcompanion

/**
 * Turns decrypted [FcaVolumeContents] into an import plan, and maps decryption errors to a typed refusal.
 */
object FcaImportEngine {

    /** Plans an import for a single complete volume. */
    fun plan(contents: FcaVolumeContents, existing: List<FcaLocalChat>): FcaImportResult =
        planVolumes(listOf(contents), existing)

    /**
     * Plans an import across every supplied volume of one logical archive.
     *
     * Nothing is decided unless the volumes agree on scope and provenance and none of them is missing.
     */
    fun planVolumes(
        contentsList: List<FcaVolumeContents>,
        existing: List<FcaLocalChat>,
    ): FcaImportResult {
        // Refusing here keeps scopes.single() below from throwing on an empty list.
        if (contentsList.isEmpty()) return FcaImportResult.Refused(FcaImportRefusal.NoVolumes)

        val scopes = contentsList.map { it.manifest.scope }.distinct()
        if (scopes.size > 1) {
            return FcaImportResult.Refused(FcaImportRefusal.ManifestMismatch("volumes disagree on scope: $scopes"))
        }
        val scope = scopes.single()

        // Provenance must agree across volumes.
        val sourceProvenance = contentsList
            .map { Triple(it.manifest.sourceAccountId, it.manifest.sourceLabel, it.manifest.sourceProvenanceRecorded) }
            .distinct()
        // The recorded flag is part of the Triple, so two volumes with the same account and label
        // still disagree if only one recorded provenance.
        if (sourceProvenance.size > 1) {
            return FcaImportResult.Refused(FcaImportRefusal.ManifestMismatch("volumes disagree on source provenance"))
        }

        // Runs only after scope and provenance agree, so a mismatch is reported ahead of any
        // missing volumes.
        val findings = rebuildFcaIndex(contentsList.map { it.manifest })
        if (findings.missing.isNotEmpty()) {
            return FcaImportResult.Refused(
                FcaImportRefusal.MissingVolumes(findings.missing, findings.archiveId, findings.volumeTotal, scope),
            )
        }

        val chats = mergeAcrossVolumes(contentsList.flatMap { it.chats })
        val decisions = chats.map { decide(it, existing) }
        // volumeIndex comes from the first supplied volume, whatever its position in the archive.
        val head = contentsList.first().manifest
        return FcaImportResult.Ready(
            FcaImportPlan(
                archiveId = findings.archiveId,
                // every volume agrees, so the head carries the value
                sourceAccountId = head.sourceAccountId,
                sourceLabel = head.sourceLabel,
                sourceProvenanceRecorded = head.sourceProvenanceRecorded,
                volumeIndex = head.volumeIndex,
                volumeTotal = findings.volumeTotal,
                includes = head.includes,
                scope = scope,
                partialScope = contentsList.any { it.manifest.scope.isPartial },
                chats = decisions,
            ),
        )
    }

    /** Merges the entries of one chat from different volumes into one, with its messages sorted by timestamp. */
    private fun mergeAcrossVolumes(chats: List<FcaChatInput>): List<FcaChatInput> =
        chats.groupBy { it.chatId }.map { (_, group) ->
            if (group.size == 1) {
                group.single()
            } else {
                val head = group.first()
                // The merged chat keeps the title, source and external id of the first volume's
                // entry. sortedBy is stable, so messages with equal timestamps keep their volume
                // order.
                head.copy(messages = group.flatMap { it.messages }.sortedBy { it.timestampMillis })
            }
        }

    /**
     * Maps a decryption failure to a typed refusal.
     *
     * Any throwable outside the known exception types is reported as damage.
     */
    fun refusalFrom(error: Throwable, route: FcaCredentialRoute): FcaImportRefusal = when (error) {
        is FcaTruncatedStreamException ->
            FcaImportRefusal.TruncatedStream(
                error.message ?: "the encrypted stream is truncated",
                error.missingFromIndex,
                error.expectedChunks,
                error.foundChunks,
            )
        is FcaManifestException ->
            FcaImportRefusal.ManifestMismatch(error.message ?: "the manifest does not agree with the header")
        is FcaKeyWrapException -> FcaImportRefusal.WrongKey(route)
        is FcaHeaderException,
        is FcaVolumeCodecException,
        is FcaStreamException,
        is FcaMessageParseException,
        -> FcaImportRefusal.Damaged(error.message ?: "this archive is damaged")
        else -> FcaImportRefusal.Damaged("unexpected failure: ${error::class.simpleName}: ${error.message}")
    }

    /**
     * The per-chat decision. A local chat with an external id is matched on that id; one without is matched
     * on the internal chat id.
     */
    private fun decide(chat: FcaChatInput, existing: List<FcaLocalChat>): FcaChatImportDecision {
        val local = findLocal(chat, existing)
            ?: return FcaChatImportDecision.AddNew(
                chatId = chat.chatId,
                externalChatId = chat.externalChatId,
                source = chat.source,
                title = chat.title,
                messages = chat.messages,
            )

        // Only messages whose external id is already stored locally are dropped. For example, 10
        // incoming with 3 already known gives 7 to add and skippedAlreadyPresent 3.
        val new = chat.messages.filterNot { it.externalId in local.messageExternalIds }
        return FcaChatImportDecision.MergeIntoExisting(
            localChatId = local.chatId,
            messagesToAdd = new,
            skippedAlreadyPresent = chat.messages.size - new.size,
        )
    }

    /**
     * The first match in list order wins. A local chat that has an external id is never matched on
     * chatId, and a null incoming external id never matches it.
     */
    private fun findLocal(chat: FcaChatInput, existing: List<FcaLocalChat>): FcaLocalChat? =
        existing.firstOrNull { local ->
            if (local.externalChatId != null) {
                local.externalChatId == chat.externalChatId
            } else {
                local.chatId == chat.chatId
            }
        }
}
