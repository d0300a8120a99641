package com.belneto.whatsappcompanion.desktop

/**
 * Labels and messages shown by the image editor on desktop.
 */
data class DesktopImageEditorStrings(
    val edit: String,
    val title: String,
    val move: String,
    val brush: String,
    val text: String,
    val mosaic: String,
    val crop: String,
    val keepRatio: String,
    val rotate: String,
    val undo: String,
    val redo: String,
    val send: String,
    val saveAs: String,
    val copy: String,
    val cancel: String,
    val ok: String,
    val textPrompt: String,
    val discardTitle: String,
    val discardQuestion: String,
    val sourceGone: String,
    val checkUnknown: String,
    val tooLargeToSend: String,
    val sendFailed: String,
    val downloadFailed: String,
    val decodeFailed: String,
    val writeFailed: String,
    val copyFailed: String,
    val copied: String,
    val saved: String,
)

/**
 * English is the fallback for null, "auto" and any unrecognized language. Every set must fill
 * every field because the constructor has no defaults.
 */
private val desktopImageEditorEnglish = DesktopImageEditorStrings(
    edit = "Edit", title = "Edit image",
    move = "Move", brush = "Brush", text = "Text",
    mosaic = "Mosaic", crop = "Crop", keepRatio = "Keep ratio", rotate = "Rotate",
    undo = "Undo", redo = "Redo",
    send = "Send", saveAs = "Save as\u2026", copy = "Copy", cancel = "Cancel", ok = "OK", textPrompt = "Type text",
    discardTitle = "Edit image", discardQuestion = "Discard changes?",
    sourceGone = "The original was withdrawn or deleted. The edited image can no longer be exported.",
    checkUnknown = "Could not confirm the original is still available. Try again later.",
    tooLargeToSend = "The image is too large to send. You can save it and process it first.",
    sendFailed = "Sending failed. Your edits are kept — you can try again.",
    downloadFailed = "Could not load the original image.",
    decodeFailed = "Could not open this image for editing.",
    writeFailed = "Could not save the file.",
    copyFailed = "Could not copy the image.",
    copied = "Copied", saved = "Saved",
)

/**
 * This set is chosen only for the code "zh". Region-qualified tags such as "zh-TW" never reach it.
 */
private val desktopImageEditorChinese = DesktopImageEditorStrings(
    edit = "编辑", title = "编辑图片",
    move = "移动", brush = "画笔", text = "文字",
    mosaic = "马赛克", crop = "裁剪", keepRatio = "保持原比例", rotate = "旋转",
    undo = "撤销", redo = "重做",
    send = "发送", saveAs = "另存为…", copy = "复制", cancel = "取消", ok = "确定", textPrompt = "输入文字",
    discardTitle = "编辑图片", discardQuestion = "放弃修改?",
    sourceGone = "原图已被撤回或删除，编辑结果不能再导出",
    checkUnknown = "无法确认原图是否仍可用，请稍后再试",
    tooLargeToSend = "图片太大，无法发送;可以另存为后再处理",
    sendFailed = "发送失败，编辑结果还在，可以重试",
    downloadFailed = "无法取得原图",
    decodeFailed = "无法打开这张图片进行编辑",
    writeFailed = "保存文件失败",
    copyFailed = "复制失败",
    copied = "已复制",
    saved = "已保存",
)

/**
 * This set is chosen only for the code "ms", compared case-insensitively.
 */
private val desktopImageEditorMalay = DesktopImageEditorStrings(
    edit = "Sunting", title = "Sunting imej",
    move = "Alih", brush = "Berus", text = "Teks",
    mosaic = "Mozek", crop = "Pangkas", keepRatio = "Kekalkan nisbah", rotate = "Putar",
    undo = "Buat asal", redo = "Buat semula",
    send = "Hantar", saveAs = "Simpan sebagai…", copy = "Salin", cancel = "Batal", ok = "OK", textPrompt = "Taip teks",
    discardTitle = "Sunting imej", discardQuestion = "Buang perubahan?",
    sourceGone = "Imej asal telah ditarik balik atau dipadam. Imej yang disunting tidak boleh dieksport lagi.",
    checkUnknown = "Tidak dapat mengesahkan imej asal masih tersedia. Cuba lagi nanti.",
    tooLargeToSend = "Imej terlalu besar untuk dihantar. Anda boleh menyimpannya dan memprosesnya dahulu.",
    sendFailed = "Gagal menghantar. Suntingan anda masih ada — anda boleh cuba lagi.",
    downloadFailed = "Tidak dapat memuatkan imej asal.",
    decodeFailed = "Tidak dapat membuka imej ini untuk disunting.",
    writeFailed = "Tidak dapat menyimpan fail.",
    copyFailed = "Tidak dapat menyalin imej.",
    copied = "Disalin", saved = "Disimpan",
)

/** Resolves the editor string set for the active UI language. */
fun desktopImageEditorStrings(uiLanguage: String?): DesktopImageEditorStrings =
    when (uiLanguage?.takeUnless { it == "auto" }?.lowercase() ?: "en") {
        "zh" -> desktopImageEditorChinese
        "ms" -> desktopImageEditorMalay
        else -> desktopImageEditorEnglish
    }

/** Maps a [MediaEditorNotice] to the localized string shown in the editor. */
fun mediaEditorNoticeText(notice: MediaEditorNotice?, uiLanguage: String?): String? {
    // The language code is matched exactly after lowercasing, so "ZH" selects Chinese but "zh-CN"
    // falls back to English. Null and "auto" also resolve to English.
    val strings = desktopImageEditorStrings(uiLanguage)
    // This when has no else branch, so adding a value to MediaEditorNotice stops compilation until
    // it gets a string here.
    return when (notice) {
        // No notice means no message; callers get null instead of an empty string.
        null -> null
        MediaEditorNotice.SourceGone -> strings.sourceGone
        MediaEditorNotice.CheckUnknown -> strings.checkUnknown
        MediaEditorNotice.TooLargeToSend -> strings.tooLargeToSend
        MediaEditorNotice.SendFailed -> strings.sendFailed
        MediaEditorNotice.DownloadFailed -> strings.downloadFailed
        MediaEditorNotice.DecodeFailed -> strings.decodeFailed
        MediaEditorNotice.WriteFailed -> strings.writeFailed
        MediaEditorNotice.CopyFailed -> strings.copyFailed
        // Success confirmations share this mapping with the failure messages, so one notice slot
        // carries both kinds.
        MediaEditorNotice.Copied -> strings.copied
        MediaEditorNotice.Saved -> strings.saved
    }
}
