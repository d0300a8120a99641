package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.FcaCompleteness
import com.belneto.whatsappcompanion.FcaHeader
import com.belneto.whatsappcompanion.FcaIncludes
import com.belneto.whatsappcompanion.FcaManifest
import com.belneto.whatsappcompanion.FcaMessage
import com.belneto.whatsappcompanion.FcaScope
import com.belneto.whatsappcompanion.FcaSizedMessage
import com.belneto.whatsappcompanion.FcaVolumeRef
import com.belneto.whatsappcompanion.FcaVolumeSpan
import com.belneto.whatsappcompanion.FcaXChaCha20Poly1305
import com.belneto.whatsappcompanion.fcaRandomBytes
import com.belneto.whatsappcompanion.newFcaRecoveryCode
import com.belneto.whatsappcompanion.sealFcaKeyWraps
import com.belneto.whatsappcompanion.writeFcaVolume
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * Writes each account history as its own encrypted `.fca` archive into [directory], split into
 * volumes by [planAccountArchives] and named by its plan.
 *
 * One random data key encrypts every volume. Each header carries it sealed twice: under
 * [password] and under a fresh recovery code, which is returned in the outcome and kept nowhere
 * else. [contents] is recorded as the archives' includes, and [completeness] in every manifest.
 */
internal fun exportFcaArchives(
    accountHistories: List<ImportAccountHistory>,
    contents: ImportContents,
    directory: File,
    password: CharArray,
    completeness: FcaCompleteness,
): ImportWizardOutcome {
    val includes = when (contents) {
        ImportContents.CHATS_AND_MEDIA -> FcaIncludes()
        ImportContents.CHATS_ONLY -> FcaIncludes(text = true, media = false, files = false)
    }
    val recoveryCode = newFcaRecoveryCode()
    val dataKey = fcaRandomBytes(32)
    try {
        val keyWraps = sealFcaKeyWraps(dataKey, password, recoveryCode)
        val createdAtMillis = System.currentTimeMillis()
        val archives = accountHistories.map { history ->
            // The planner splits one ascending timeline, so every chat's messages are merged by
            // time; each entry keeps the index of its chat. sortedBy is stable, so a chat's own
            // order survives.
            val timeline: List<Pair<Int, FcaMessage>> = history.chats
                .flatMapIndexed { chatIndex, chat -> chat.messages.map { chatIndex to it } }
                .sortedBy { (_, message) -> message.timestampMillis }
            val account = ImportAccount(
                accountId = history.accountId,
                displayLabel = history.displayLabel,
                source = history.source,
                // A message weighs its encoded line plus the newline that joins it to the next.
                messages = timeline.map { (_, message) ->
                    FcaSizedMessage(
                        timestampMillis = message.timestampMillis,
                        textBytes = message.toJson().toString().toByteArray(Charsets.UTF_8).size + 1L,
                    )
                },
            )
            val archive = planAccountArchives(listOf(account)).single()
            val archiveId = UUID.randomUUID().toString()
            // Every manifest lists the spans of all volumes, so a missing one can still be named.
            val spans = archive.files.map { file ->
                FcaVolumeSpan(
                    index = file.volumeIndex,
                    label = file.volume.label,
                    fromMillis = timeline[file.volume.firstIndex].second.timestampMillis,
                    toMillis = timeline[file.volume.lastIndex].second.timestampMillis,
                )
            }
            for (file in archive.files) {
                // The volume's slice of the timeline, put back into its chats.
                val chats = timeline.subList(file.volume.firstIndex, file.volume.lastIndex + 1)
                    .groupBy({ (chatIndex, _) -> chatIndex }, { (_, message) -> message })
                    .map { (chatIndex, messages) -> history.chats[chatIndex].copy(messages = messages) }
                val volumeRef = FcaVolumeRef(file.volumeIndex, file.volumeTotal, archiveId)
                val header = FcaHeader(
                    keyWraps = keyWraps,
                    baseNonce = fcaRandomBytes(24),
                    includes = includes,
                    volume = volumeRef,
                    createdAtMillis = createdAtMillis,
                )
                // writeFcaVolume lays out the chats and fills in the manifest's chat entries.
                val manifest = FcaManifest(
                    archiveId = archiveId,
                    sourceAccountId = history.accountId,
                    sourceLabel = history.displayLabel,
                    createdAtMillis = createdAtMillis,
                    includes = includes,
                    scope = FcaScope(),
                    completeness = completeness,
                    volumeIndex = volumeRef.index,
                    volumeTotal = volumeRef.total,
                    volumes = spans,
                    chats = emptyList(),
                )
                val volume = writeFcaVolume(header, manifest, chats, FcaXChaCha20Poly1305(), dataKey)
                val target = File(directory, file.fileName)
                try {
                    target.writeBytes(volume.bytes)
                } catch (e: IOException) {
                    throw ImportExportException("could not write ${target.name}", e)
                }
            }
            archive
        }
        return ImportWizardOutcome(
            directory = directory.absolutePath,
            archives = archives,
            recoveryCode = recoveryCode,
        )
    } finally {
        dataKey.fill(0)
    }
}
