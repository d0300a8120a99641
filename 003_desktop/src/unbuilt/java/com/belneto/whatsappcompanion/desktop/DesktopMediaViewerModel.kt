package com.belneto.whatsappcompanion.desktop
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.sortKeyMillis

// Copies of classes that stand in their own files (MediaDisplayTransform.kt, MediaExportGate.kt,
// MediaViewerStore.kt, ...), moved here unchanged out of DesktopMediaViewerModel.kt.

/**
 * One message in the viewer-local store. Entries are never evicted by capacity;
 * invalidation is the only thing that removes one.
 */
internal data class StoredViewerMessage(
    val message: ChatMessage,
    val order: ServerOrder,
) {
    val sortKey: ViewerSortKey
        get() = ViewerSortKey(sortKeyMillis(message), order)
}

/** Oldest first: by timestamp, then by server position (a higher page or index is older). */
internal data class ViewerSortKey(val millis: Long, val order: ServerOrder) : Comparable<ViewerSortKey> {
    /**
     * Oldest sorts first. Millis decide. On a tie, page and then index are negated, so the larger
     * one sorts earlier. For example, ServerOrder(2, 0) sorts before ServerOrder(1, 5) at the same
     * millis.
     */
    override fun compareTo(other: ViewerSortKey): Int =
        compareValuesBy(this, other, { it.millis }, { -it.order.page }, { -it.order.indexInPage })
}

internal data class MediaViewerStore(
    val byId: Map<String, StoredViewerMessage> = emptyMap(),
    val rejectedIds: Set<String> = emptySet(),
)

internal data class ServerOrder(val page: Int, val indexInPage: Int)

internal enum class MediaViewerNotice {
    AlreadyOldest,
    AlreadyNewest,
    FetchFailed,
    CursorDidNotAdvance,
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
    DecodeFailed,
}

/**
 * CheckServer is the only outcome that does not reject.
 */
internal sealed class MediaExportGate {
    object CheckServer : MediaExportGate()
    data class Reject(val reason: MediaExportRejectReason) : MediaExportGate()
}

internal enum class MediaExportRejectReason {
    ViewOnce,
    Invalidated,
}

/**
 * Snapshot of how an image is drawn: its center sits at the canvas center plus pan, rotated by
 * rotationDegrees and scaled by scale.
 */
internal data class MediaDisplayTransform(
    val scale: Float,
    val rotationDegrees: Int,
    val panX: Float,
    val panY: Float,
    val canvasW: Float,
    val canvasH: Float,
    val imageW: Int,
    val imageH: Int,
) {
    fun mapCanvasToImage(
        canvasX: Float,
        canvasY: Float,
    ): Pair<Float, Float> {
        // This inverts the drawing: remove canvas center and pan, undo rotation, divide by scale,
        // add back the image center. Example: canvas 800x600, pan 0, scale 2, no rotation, image
        // 100x100. Canvas (500, 300) gives dx 100, dy 0, so image point (100, 50).
        val dx = canvasX - canvasW / 2f - panX
        val dy = canvasY - canvasH / 2f - panY
        val (rx, ry) = rotateOffset(dx, dy, -rotationDegrees)
        return rx / scale + imageW / 2f to ry / scale + imageH / 2f
    }
}
