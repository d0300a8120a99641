package com.belneto.whatsappcompanion.desktop

/** Notices the media viewer can show. */
enum class MediaViewerNotice {
    AlreadyOldest,
    AlreadyNewest,
    FetchFailed,
    CursorDidNotAdvance,
    /**
     * Page and total limits each have a separate notice.
     */
    PageLimitReached,
    TotalLimitReached,
    MediaGone,
    MediaUnknown,
    CannotPlay,
    CannotDisplay,
    DownloadFailed,
    WriteFailed,
    PrintFailed,
    PrintCancelled,

    /** The media could not be decoded. */
    DecodeFailed,
}
