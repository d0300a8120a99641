package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.FCA_DEFAULT_VOLUME_THRESHOLD_BYTES
import com.belneto.whatsappcompanion.FcaGranularity
import com.belneto.whatsappcompanion.FcaVolumePlan
import com.belneto.whatsappcompanion.planFcaVolumes

/*
 * Pure, UI-free logic behind the desktop import wizard. Everything here is a function of its
 * arguments alone.
 */

/** Minimum length of the import password. */
const val IMPORT_PASSWORD_MIN_LENGTH = 8

// --- Sources and branches -------------------------------------------------------------------

/** The sources this version of the panel offers; WeChat is not among them. */
val IMPORT_SOURCES_V1: List<ImportSource> = listOf(
    ImportSource.WHATSAPP,
    ImportSource.TELEGRAM,
    ImportSource.FLORE,
)

const val WECHAT_DISCLAIMER = "我们不连接微信协议、不读本机数据库。只接受你自己导出的文件。"

const val SAVE_LOCATION_NOTICE = "这份文件含你的完整聊天历史，由你自己保管。我们不会另外留副本。"

const val ENCRYPTION_WARNING = "口令和恢复码丢失后，这份归档谁也打不开，包括我们。"

const val RECOVERY_CODE_WARNING = "下一步会显示一次性恢复码，只显示这一次。"

/** Which follow-up step a source leads to. */
fun branchOf(source: ImportSource): ImportBranch = when (source) {
    // Both sources lead to the same account-selection step.
    ImportSource.WHATSAPP, ImportSource.TELEGRAM -> ImportBranch.CONNECTED_ACCOUNT
    ImportSource.WECHAT -> ImportBranch.WECHAT_FILE
    ImportSource.FLORE -> ImportBranch.FLORE_ACCOUNT
}

// --- Each account gets its own archive ------------------------------------------------------

const val VOLUME_SPLIT_NOTICE = "超过 2 GB 会自动按年 → 半年 → 季 → 月逐级拆成多卷。"

/**
 * Plans the volumes for every account, split at [thresholdBytes] (2 GiB by default).
 *
 * Each account gets its own set of volumes and its own index file beside them, named after the
 * account's slug rather than one `.index.json` for the whole import.
 */
fun planAccountArchives(
    accounts: List<ImportAccount>,
    thresholdBytes: Long = FCA_DEFAULT_VOLUME_THRESHOLD_BYTES,
): List<PlannedAccountArchive> {
    val usedSlugs = mutableSetOf<String>()
    return accounts.map { account ->
        val slug = distinctSlug(archiveSlugFor(account.displayLabel, account.accountId), account.accountId, usedSlugs)
        val volumes = planFcaVolumes(account.messages, thresholdBytes)
        // volumeIndex is 1-based and volumeTotal counts this account's volumes only, so each account
        // numbers its files from 1.
        val files = volumes.mapIndexed { index, volume ->
            PlannedArchiveFile(
                accountId = account.accountId,
                fileName = archiveFileName(slug, volume),
                volume = volume,
                volumeIndex = index + 1,
                volumeTotal = volumes.size,
            )
        }
        PlannedAccountArchive(
            accountId = account.accountId,
            displayLabel = account.displayLabel,
            files = files,
            indexFileName = "$slug.index.json",
        )
    }
}

/** Keeps each account's slug distinct (ignoring case) from those already taken in this import. */
private fun distinctSlug(base: String, accountId: String, used: MutableSet<String>): String {
    var slug = base
    if (slug.lowercase() in used) {
        val idPart = sanitiseForFileName(accountId)
        if (idPart.isNotEmpty()) slug = "$base-$idPart"
    }
    val stem = slug
    var n = 2
    while (slug.lowercase() in used) slug = "$stem-${n++}"
    used.add(slug.lowercase())
    return slug
}

/** `account-2026.fca` / `…-2026-01.part2.fca` for a sequence-split month. */
fun archiveFileName(slug: String, volume: FcaVolumePlan): String {
    val span = fileNameSpanOf(volume)
    // The suffix uses the volume's own part number within its month, not the file's position in
    // the account's list.
    val partSuffix = if (volume.isSequenceSplit) ".part${volume.partIndex}" else ""
    return "$slug-$span$partSuffix.fca"
}

/** Which months a volume actually spans — what a restorer needs to pick a file without opening it. */
fun fileNameSpanOf(volume: FcaVolumePlan): String {
    // The first four characters of the label are the year. For example, "2026H2" gives
    // "2026-07..2026-12".
    val year = volume.label.take(4)
    return when (volume.granularity) {
        FcaGranularity.YEAR -> year
        FcaGranularity.HALF -> if (volume.label.endsWith("H1")) "$year-01..$year-06" else "$year-07..$year-12"
        // The quarter comes from the label's last character, and anything other than '1' to '3' is
        // treated as the fourth quarter.
        FcaGranularity.QUARTER -> when (volume.label.last()) {
            '1' -> "$year-01..$year-03"
            '2' -> "$year-04..$year-06"
            '3' -> "$year-07..$year-09"
            else -> "$year-10..$year-12"
        }
        // Month volumes keep their label unchanged as the span.
        FcaGranularity.MONTH -> volume.label
    }
}

/**
 * A filesystem-safe slug for one account's file names.
 *
 * Display labels are user-authored free text, so a label cannot be used as a path component as it
 * stands. Keeps letters, digits, `-`, `_` and `+`, turns whitespace into `-`, and falls back to the
 * sanitised account id (then to `account`) when nothing survives, so the result is never empty.
 */
fun archiveSlugFor(displayLabel: String, accountId: String): String {
    // The display label wins. The account id is used only when the label sanitises to nothing, and
    // "account" only when both do.
    val cleaned = sanitiseForFileName(displayLabel)
    if (cleaned.isNotEmpty()) return cleaned
    val fallback = sanitiseForFileName(accountId)
    return fallback.ifEmpty { "account" }
}

private fun sanitiseForFileName(raw: String): String {
    val sb = StringBuilder()
    for (ch in raw.trim()) {
        when {
            ch.isLetterOrDigit() -> sb.append(ch)
            ch == '-' || ch == '_' -> sb.append(ch)
            ch == '+' -> sb.append(ch)
            // A run of whitespace becomes one '-', and leading whitespace adds nothing while the
            // builder is still empty.
            ch.isWhitespace() -> if (sb.isNotEmpty() && sb.last() != '-') sb.append('-')
            else -> Unit // every other symbol (CJK punctuation, slashes, colons…) is dropped
        }
    }
    // Strip separators left at either end, for example when a label ends in dropped symbols.
    var slug = sb.toString().trim('-', '_', '.')
    // Cap the slug at 64 characters, then trim again, because the cut can leave a trailing '-' or
    // '_'. A 70-character label keeps its first 64 characters, minus any separator left at the
    // end.
    if (slug.length > 64) slug = slug.take(64).trim('-', '_', '.')
    // A bare reserved Windows device name ("CON", "NUL"…) cannot be used as a file name.
    if (slug.uppercase() in WINDOWS_RESERVED) slug = "$slug-account"
    return slug
}

/**
 * Compared against the uppercased slug, so "con" and "Nul" match too.
 */
private val WINDOWS_RESERVED = setOf(
    "CON", "PRN", "AUX", "NUL",
    "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
    "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9",
)

// --- The gate --------------------------------------------------------------------------------

fun importWizardBlocker(state: ImportWizardState): ImportWizardBlocker? = when (state.step) {
    ImportWizardStep.PickSource -> if (state.source == null) ImportWizardBlocker.NO_SOURCE else null
    ImportWizardStep.Branch -> when (state.branch) {
        // With no branch there is no source, so this reports the same blocker as PickSource.
        null -> ImportWizardBlocker.NO_SOURCE
        ImportBranch.CONNECTED_ACCOUNT, ImportBranch.FLORE_ACCOUNT ->
            if (state.selectedAccountIds.isEmpty()) ImportWizardBlocker.NO_ACCOUNT else null
        ImportBranch.WECHAT_FILE ->
            if (state.droppedFilePaths.isEmpty()) ImportWizardBlocker.NO_EXPORT_FILE else null
    }
    ImportWizardStep.ArchiveContents -> null
    ImportWizardStep.SaveLocation -> if (state.saveDirectory.isNullOrBlank()) ImportWizardBlocker.NO_DIRECTORY else null
    ImportWizardStep.Encryption -> when {
        // The password must meet the minimum, and the repeat must match it.
        state.password.length < IMPORT_PASSWORD_MIN_LENGTH -> ImportWizardBlocker.PASSWORD_TOO_SHORT
        // Length is checked first, so a short password reports PASSWORD_TOO_SHORT even when the
        // repeat differs.
        state.password != state.passwordAgain -> ImportWizardBlocker.PASSWORDS_DIFFER
        else -> null
    }
    ImportWizardStep.Done -> null
}

/** False while an operation is in flight, at [ImportWizardStep.Done], or while a blocker stands,
 *  so a second click can never start a duplicate operation. */
fun canAdvanceImportWizard(state: ImportWizardState): Boolean =
    !state.busy && state.step != ImportWizardStep.Done && importWizardBlocker(state) == null

/**
 * The step after the current one, or the current step when the wizard cannot advance.
 * There is no skip; [ImportWizardStep.Done] stays where it is.
 */
fun nextImportWizardStep(state: ImportWizardState): ImportWizardStep {
    // A busy wizard, a standing blocker or Done all leave the step unchanged.
    if (!canAdvanceImportWizard(state)) return state.step
    return when (state.step) {
        ImportWizardStep.PickSource -> ImportWizardStep.Branch
        ImportWizardStep.Branch -> ImportWizardStep.ArchiveContents
        ImportWizardStep.ArchiveContents -> ImportWizardStep.SaveLocation
        ImportWizardStep.SaveLocation -> ImportWizardStep.Encryption
        ImportWizardStep.Encryption -> ImportWizardStep.Done
        ImportWizardStep.Done -> ImportWizardStep.Done
    }
}

/**
 * Step-local Back. Always a go-back and never an exit.
 *
 * Two cases are a no-op rather than a move:
 *   - `busy` ([ImportWizardState.busy]) — an operation is running.
 *   - [ImportWizardStep.Done] — there is no going back from the finished wizard.
 */
fun previousImportWizardStep(state: ImportWizardState): ImportWizardStep {
    // Back ignores blockers and only refuses while busy, so an incomplete step can always be left
    // backwards.
    if (state.busy) return state.step
    return when (state.step) {
        ImportWizardStep.PickSource -> ImportWizardStep.PickSource
        ImportWizardStep.Branch -> ImportWizardStep.PickSource
        ImportWizardStep.ArchiveContents -> ImportWizardStep.Branch
        ImportWizardStep.SaveLocation -> ImportWizardStep.ArchiveContents
        ImportWizardStep.Encryption -> ImportWizardStep.SaveLocation
        ImportWizardStep.Done -> ImportWizardStep.Done
    }
}

// --- Source selection resets branch state ------------------------------------------------

fun selectImportSource(state: ImportWizardState, source: ImportSource): ImportWizardState {
    // Picking the same source again keeps the current selections. A different source clears
    // account ids and dropped files, which belonged to the old choice.
    return if (state.source == source) {
        state
    } else {
        state.copy(source = source, selectedAccountIds = emptySet(), droppedFilePaths = emptyList())
    }
}
