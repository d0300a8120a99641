/*
 * Holds Compose screen values in MutableState holders and reads and writes them through paired get
 * and set functions, so any composition reading a holder sees each new value. refreshMediaUsage
 * launches a coroutine in the caller's scope and runs loadMediaUsage on the IO dispatcher. It then
 * writes the result into the media usage holder after returning to the scope's own context. When
 * no inbox store is registered, loadMediaUsage yields zero figures instead of failing.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/*
 * State getters and setters for the main screen's remembered values, and a helper
 * that refreshes the media usage figures on a background dispatcher.
 */
internal object `ComposableSingletons$MainKt` {
    /**
     * Every accessor here takes the holder as an argument and touches only its value, so the
     * object keeps no state of its own and callers own each holder.
     */
    private fun getApiKey(apiKeyDelegate: MutableState<String>): String {
        return apiKeyDelegate.value
    }

    private fun setApiKey(apiKeyDelegate: MutableState<String>, value: String) {
        apiKeyDelegate.value = value
    }

    /**
     * A null session id passes through unchanged in both directions.
     */
    internal fun getSelectedSessionId(selectedSessionIdDelegate: MutableState<String?>): String? {
        return selectedSessionIdDelegate.value
    }

    internal fun setSelectedSessionId(selectedSessionIdDelegate: MutableState<String?>, value: String?) {
        selectedSessionIdDelegate.value = value
    }

    private fun getShowingAiChannel(showingAiChannelDelegate: MutableState<Boolean>): Boolean {
        return showingAiChannelDelegate.value
    }

    internal fun setShowingAiChannel(showingAiChannelDelegate: MutableState<Boolean>, value: Boolean) {
        showingAiChannelDelegate.value = value
    }

    private fun getHistoryImportSessionId(historyImportSessionIdDelegate: MutableState<String?>): String? {
        return historyImportSessionIdDelegate.value
    }

    private fun setHistoryImportSessionId(historyImportSessionIdDelegate: MutableState<String?>, value: String?) {
        historyImportSessionIdDelegate.value = value
    }

    private fun getSelectedNav(selectedNavDelegate: MutableState<NavSection>): NavSection {
        return selectedNavDelegate.value
    }

    internal fun setSelectedNav(selectedNavDelegate: MutableState<NavSection>, value: NavSection) {
        selectedNavDelegate.value = value
    }

    private fun getInfoExpanded(infoExpandedDelegate: MutableState<Boolean>): Boolean {
        return infoExpandedDelegate.value
    }

    private fun setInfoExpanded(infoExpandedDelegate: MutableState<Boolean>, value: Boolean) {
        infoExpandedDelegate.value = value
    }

    private fun getConversationSearchRequest(conversationSearchRequestDelegate: MutableState<Int>): Int {
        return conversationSearchRequestDelegate.value
    }

    private fun setConversationSearchRequest(conversationSearchRequestDelegate: MutableState<Int>, value: Int) {
        conversationSearchRequestDelegate.value = value
    }

    private fun getMediaUsage(mediaUsageDelegate: MutableState<MediaUsage>): MediaUsage {
        return mediaUsageDelegate.value
    }

    private fun setMediaUsage(mediaUsageDelegate: MutableState<MediaUsage>, value: MediaUsage) {
        mediaUsageDelegate.value = value
    }

    private fun getManagedChatsKind(managedChatsKindDelegate: MutableState<ManagedChatsKind>): ManagedChatsKind {
        return managedChatsKindDelegate.value
    }

    private fun setManagedChatsKind(managedChatsKindDelegate: MutableState<ManagedChatsKind>, value: ManagedChatsKind) {
        managedChatsKindDelegate.value = value
    }

    /**
     * The setter replaces the whole map reference; the holder notices a change only through such
     * an assignment, never through changes made inside a map it already holds.
     */
    private fun getChatLastMsgSnapshot(chatLastMsgSnapshotDelegate: MutableState<Map<String, String>>): Map<String, String> {
        return chatLastMsgSnapshotDelegate.value
    }

    private fun setChatLastMsgSnapshot(chatLastMsgSnapshotDelegate: MutableState<Map<String, String>>, value: Map<String, String>) {
        chatLastMsgSnapshotDelegate.value = value
    }

    /**
     * Returns at once without waiting. If the scope is cancelled before loading ends, the holder
     * keeps its old value. Overlapping calls each write their own result, so the one that finishes
     * last wins.
     */
    internal fun refreshMediaUsage(scope: CoroutineScope, mediaUsage: MutableState<MediaUsage>) {
        scope.launch {
            // The figures are computed off the UI thread, then stored back into the state.
            setMediaUsage(mediaUsage, withContext(Dispatchers.IO) { loadMediaUsage() })
        }
    }

    /**
     * Runs on whatever thread calls it; refreshMediaUsage is what moves it onto the IO dispatcher.
     */
    private fun loadMediaUsage(): MediaUsage {
        val store: InboxStore? = InboxStoreRegistry.getStore()
        if (store == null) {
            // With no registered store, all three figures are reported as 0, so the screen still
            // gets a value.
            return MediaUsage(0L, 0L, 0L)
        }
        return store.computeMediaUsage()
    }
}
