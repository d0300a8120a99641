/*
 * Supplies the desktop image editor's on-screen text in English, Chinese or Malay, and turns
 * editor notices into messages. One data class holds every label and message, and three fixed
 * instances fill it per language. The resolver function picks an instance from a UI language code.
 * The notice mapper calls that resolver first and then reads the field that matches the notice, so
 * both follow the same language rules.
 */
package com.belneto.whatsappcompanion.desktop

/** Desktop image-editor UI strings. */
data class DesktopImageEditorStrings(
    val entryEdit: String,
    val dialogTitle: String,
    val toolMove: String,
    val toolDraw: String,
    val toolText: String,
    val toolMosaic: String,
    val toolCrop: String,
    val keepAspectRatio: String,
    val actionRotate: String,
    val undo: String,
    val redo: String,
    val send: String,
    val saveAs: String,
    val copyToClipboard: String,
    val cancel: String,
    val confirm: String,
    val textInputHint: String,
    val discardTitle: String,
    val discardBody: String,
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
 * The English set is the fallback: it is chosen for a null language, for "auto" and for any code
 * other than "zh" or "ms". Its discard dialog reuses the editor title as its heading.
 */
private val desktopImageEditorEnglish = DesktopImageEditorStrings(
    entryEdit = "Edit", dialogTitle = "Edit image",
    toolMove = "Move", toolDraw = "Brush", toolText = "Text",
    toolMosaic = "Mosaic", toolCrop = "Crop", keepAspectRatio = "Keep ratio", actionRotate = "Rotate",
    undo = "Undo", redo = "Redo",
    send = "Send", saveAs = "Save as\u2026", copyToClipboard = "Copy", cancel = "Cancel", confirm = "OK", textInputHint = "Type text",
    discardTitle = "Edit image", discardBody = "Discard changes?",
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
 * Chosen only when the lowercased code is exactly "zh", so a regional code such as "zh-CN" falls
 * back to English. Some of these messages end without a final full stop.
 */
private val desktopImageEditorChinese = DesktopImageEditorStrings(
    entryEdit = "编辑", dialogTitle = "编辑图片",
    toolMove = "移动", toolDraw = "画笔", toolText = "文字",
    toolMosaic = "马赛克", toolCrop = "裁剪", keepAspectRatio = "保持原比例", actionRotate = "旋转",
    undo = "撤销", redo = "重做",
    send = "发送", saveAs = "另存为…", copyToClipboard = "复制", cancel = "取消", confirm = "确定", textInputHint = "输入文字",
    discardTitle = "编辑图片", discardBody = "放弃修改?",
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
 * Chosen only when the lowercased code is exactly "ms". Any field added to the data class must
 * also be filled in here and in the other two sets, or that set will not compile.
 */
private val desktopImageEditorMalay = DesktopImageEditorStrings(
    entryEdit = "Sunting", dialogTitle = "Sunting imej",
    toolMove = "Alih", toolDraw = "Berus", toolText = "Teks",
    toolMosaic = "Mozek", toolCrop = "Pangkas", keepAspectRatio = "Kekalkan nisbah", actionRotate = "Putar",
    undo = "Buat asal", redo = "Buat semula",
    send = "Hantar", saveAs = "Simpan sebagai…", copyToClipboard = "Salin", cancel = "Batal", confirm = "OK", textInputHint = "Taip teks",
    discardTitle = "Sunting imej", discardBody = "Buang perubahan?",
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
    // The string set is resolved again on every call, so a language change takes effect at the
    // next notice. Resolution example: "ZH" lowercases to "zh" and gives Chinese, "auto" becomes
    // "en", and "zh-TW" matches no branch and gives English.
    val s = desktopImageEditorStrings(uiLanguage)
    // This when is used as an expression, so it must cover null and every notice. Adding a notice
    // therefore also needs a matching string field and a branch here.
    return when (notice) {
        // A missing notice gives null rather than an empty string, so callers can tell that there
        // is nothing to show.
        null -> null
        MediaEditorNotice.SourceGone -> s.sourceGone
        MediaEditorNotice.CheckUnknown -> s.checkUnknown
        MediaEditorNotice.TooLargeToSend -> s.tooLargeToSend
        MediaEditorNotice.SendFailed -> s.sendFailed
        MediaEditorNotice.DownloadFailed -> s.downloadFailed
        MediaEditorNotice.DecodeFailed -> s.decodeFailed
        MediaEditorNotice.WriteFailed -> s.writeFailed
        MediaEditorNotice.CopyFailed -> s.copyFailed
        // Copied and Saved are success confirmations, but they travel through the same notice path
        // as the failure messages above.
        MediaEditorNotice.Copied -> s.copied
        MediaEditorNotice.Saved -> s.saved
    }
}
