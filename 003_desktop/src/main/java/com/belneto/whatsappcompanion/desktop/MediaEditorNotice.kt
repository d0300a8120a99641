package com.belneto.whatsappcompanion.desktop

/**
 * One-shot notice shown by the media image editor after an action.
 */
enum class MediaEditorNotice {
    /**
     * Copied and Saved are the only success notices; the others report problems.
     */
    SourceGone,
    CheckUnknown,
    TooLargeToSend,
    SendFailed,
    DownloadFailed,
    DecodeFailed,
    WriteFailed,
    CopyFailed,
    Copied,
    Saved,
}
