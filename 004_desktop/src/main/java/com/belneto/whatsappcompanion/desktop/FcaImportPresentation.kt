/*
 * Turns import results and plans into lines of user-facing Chinese text for the desktop import
 * flow. fcaRefusalLines explains why an import was refused, and fcaReadyLines summarises a plan
 * before it runs. Both use fcaScopeNarrowingLine. Only the refusal path adds fcaMissingVolumeLine,
 * which formats dates through fcaDay. Every function is pure and shares no state.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.FcaChatImportDecision
import com.belneto.whatsappcompanion.FcaCredentialRoute
import com.belneto.whatsappcompanion.FcaImportPlan
import com.belneto.whatsappcompanion.FcaImportRefusal
import com.belneto.whatsappcompanion.FcaMissingVolume
import com.belneto.whatsappcompanion.FcaScope
import com.belneto.whatsappcompanion.FcaScopeChats
import com.belneto.whatsappcompanion.FcaScopeTimeRange
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** UTC 日期 yyyy-MM-dd。 */
private fun fcaDay(millis: Long): String {
    // A new formatter is made on each call and pinned to UTC, so the same millis give the same day
    // on any machine; for example, 0 formats as 1970-01-01.
    val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    return fmt.format(Date(millis))
}

internal fun fcaMissingVolumeLine(volume: FcaMissingVolume): String {
    val from = volume.fromMillis
    val to = volume.toMillis
    // A date range needs both bounds; if either is null, the volume's label is shown, or the fixed
    // "unknown range" text when the label is null too.
    val range = if (from != null && to != null) {
        val approximate = if (volume.isApproximate) "约 " else ""
        approximate + fcaDay(from) + " 至 " + fcaDay(to)
    } else {
        volume.label ?: "时间范围未知"
    }
    return "缺第 " + volume.index + " 卷:" + range
}

/** 窄范围导出时范围外的消息不在档案里。 */
internal fun fcaScopeNarrowingLine(scope: FcaScope): String? {
    // Returns null for a full-scope export, so callers drop the line through ?.let.
    if (!scope.isPartial) return null
    val parts = buildList {
        when (val chats = scope.chats) {
            is FcaScopeChats.Only -> add("只含 " + chats.chatIds.size + " 个会话")
            FcaScopeChats.All -> Unit
        }
        when (val range = scope.timeRange) {
            is FcaScopeTimeRange.Between -> add(
                "只含 " + fcaDay(range.fromMillis) + " 至 " + fcaDay(range.toMillis) + " 的消息",
            )
            FcaScopeTimeRange.All -> Unit
        }
    }
    return "这份档案导出时只覆盖了部分内容:" + parts.joinToString(",")
}

/** [FcaImportRefusal] → 给人看的话。 */
internal fun fcaRefusalLines(reason: FcaImportRefusal): List<String> = when (reason) {
    is FcaImportRefusal.NoVolumes -> listOf(
        "没有选中任何 .fca 文件。",
        "请先选择这份档案的卷(可多选)。",
    )

    is FcaImportRefusal.MissingVolumes -> buildList {
        add("这份档案共 " + reason.volumeTotal + " 卷,现在还缺 " + reason.missing.size + " 卷,打不开:")
        reason.missing.forEach { add(fcaMissingVolumeLine(it)) }
        // The scope line gets an "also" prefix because it follows the list of missing volumes.
        fcaScopeNarrowingLine(reason.scope)?.let { add("另外,$it") }
        add("找回缺的卷,和现有的卷一起重新选进来。")
    }

    is FcaImportRefusal.WrongKey -> when (reason.route) {
        // The wording depends only on route, so the prompt names the credential the user actually
        // entered.
        FcaCredentialRoute.PASSWORD -> listOf(
            "密码不对,解不开这份档案。",
            "请重新输入密码。",
        )
        FcaCredentialRoute.RECOVERY_CODE -> listOf(
            "恢复码不对,解不开这份档案。",
            "请重新输入恢复码。",
        )
    }

    is FcaImportRefusal.Damaged -> listOf(
        "这份档案本身有问题:密钥是对的,但内容验不过。",
        "重新输入密码也修不好它,请换一份档案,或找导出它的源头。",
        "细节:" + reason.detail,
    )

    is FcaImportRefusal.ManifestMismatch -> listOf(
        "这份档案内部自相矛盾:清单和内容对不上。",
        "这不是你输错了什么,请换一份完整的档案。",
        "细节:" + reason.detail,
    )

    is FcaImportRefusal.TruncatedStream -> listOf(
        "文件不完整,只读到一部分(已读 " + reason.foundChunks + " 块" +
            (reason.expectedChunks?.let { ",应有 $it 块" } ?: "") +
            (reason.missingFromIndex?.let { ",从第 $it 块起缺" } ?: "") +
            ")。",
        "请重新导出或重新拷贝这份档案。",
        "细节:" + reason.detail,
    )
}

/**
 * 导入计划给用户看的摘要:来源、范围、会新增哪些会话、会并进哪些已有会话。
 */
internal fun fcaReadyLines(plan: FcaImportPlan): List<String> = buildList {
    // The source label is shown only when the archive did not record its provenance.
    if (!plan.sourceProvenanceRecorded) {
        add("来源：" + plan.sourceLabel + "（这份档案没有记录来源）。")
    }
    fcaScopeNarrowingLine(plan.scope)?.let { add(it) }

    // Splits plan.chats by decision type; any other subtype lands in neither list.
    val newChats = plan.chats.filterIsInstance<FcaChatImportDecision.AddNew>()
    val merges = plan.chats.filterIsInstance<FcaChatImportDecision.MergeIntoExisting>()
    if (newChats.isNotEmpty()) {
        // Each new chat is named by its title, or by externalChatId when the title is null or
        // blank.
        add("将新增 " + newChats.size + " 个会话:" +
            newChats.joinToString("、") { chat ->
                chat.title?.takeIf { it.isNotBlank() } ?: chat.externalChatId
            })
    }
    if (merges.isNotEmpty()) {
        // Sums across all merges; for example, merges with 5 and 3 messagesToAdd and 1 and 0
        // skipped give 8 to add and 1 skipped, and the skipped clause is left out when the count
        // is 0.
        val toAdd = merges.sumOf { it.messagesToAdd.size }
        val skipped = merges.sumOf { it.skippedAlreadyPresent }
        add("将并进 " + merges.size + " 个你已有的会话:" +
            merges.joinToString("、") { it.localChatId })
        add("并进只会新增消息(共 $toAdd 条" +
            (if (skipped > 0) ",$skipped 条已存在、会跳过" else "") +
            "),不会覆盖你现有的内容。")
    }
    if (newChats.isEmpty() && merges.isEmpty()) {
        add("档案里没有会话。")
    }
}
