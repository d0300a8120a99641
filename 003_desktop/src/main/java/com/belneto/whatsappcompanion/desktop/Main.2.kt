package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Read and write helpers for the Compose state cells the main screen delegates to,
// plus a coroutine routine that reloads media usage on the IO dispatcher.
private fun getApiKey(apiKeyState: MutableState<String>): String = apiKeyState.value

private fun setApiKey(apiKeyState: MutableState<String>, value: String) {
    apiKeyState.value = value
}

fun getSelectedSessionId(selectedSessionIdState: MutableState<String>): String = selectedSessionIdState.value

fun setSelectedSessionId(selectedSessionIdState: MutableState<String>, value: String) {
    selectedSessionIdState.value = value
}

private fun getShowingAiChannel(showingAiChannelState: MutableState<Boolean>): Boolean = showingAiChannelState.value

fun setShowingAiChannel(showingAiChannelState: MutableState<Boolean>, value: Boolean) {
    showingAiChannelState.value = value
}

private fun getHistoryImportSessionId(historyImportSessionIdState: MutableState<String>): String =
    historyImportSessionIdState.value

fun setHistoryImportSessionId(historyImportSessionIdState: MutableState<String>, value: String) {
    historyImportSessionIdState.value = value
}

fun getSelectedNav(selectedNavState: MutableState<NavSection>): NavSection = selectedNavState.value

fun setSelectedNav(selectedNavState: MutableState<NavSection>, value: NavSection) {
    selectedNavState.value = value
}

private fun getInfoExpanded(infoExpandedState: MutableState<Boolean>): Boolean = infoExpandedState.value

private fun setInfoExpanded(infoExpandedState: MutableState<Boolean>, value: Boolean) {
    infoExpandedState.value = value
}

private fun getConversationSearchRequest(conversationSearchRequestState: MutableState<Int>): Int =
    conversationSearchRequestState.value

private fun setConversationSearchRequest(conversationSearchRequestState: MutableState<Int>, value: Int) {
    conversationSearchRequestState.value = value
}

private fun getMediaUsage(mediaUsageState: MutableState<MediaUsage>): MediaUsage = mediaUsageState.value

private fun setMediaUsage(mediaUsageState: MutableState<MediaUsage>, value: MediaUsage) {
    mediaUsageState.value = value
}

private fun getManagedChatsKind(managedChatsKindState: MutableState<ManagedChatsKind>): ManagedChatsKind =
    managedChatsKindState.value

private fun setManagedChatsKind(managedChatsKindState: MutableState<ManagedChatsKind>, value: ManagedChatsKind) {
    managedChatsKindState.value = value
}

fun getChatLastMsgSnapshot(chatLastMsgSnapshotState: MutableState<Map<String, String>>): Map<String, String> =
    chatLastMsgSnapshotState.value

/**
 * Readers see a change only when the cell receives a new map, so pass a fresh map instead of
 * changing the contents of the one already held.
 */
fun setChatLastMsgSnapshot(chatLastMsgSnapshotState: MutableState<Map<String, String>>, value: Map<String, String>) {
    chatLastMsgSnapshotState.value = value
}

/**
 * The call returns at once and the load runs in the scope. Each call starts its own coroutine, so
 * overlapping refreshes all run and the one that finishes last sets the value.
 */
fun refreshMediaUsage(scope: CoroutineScope, mediaUsageState: MutableState<MediaUsage>) {
    // withContext resumes on the scope's own dispatcher, so only the load runs on IO and the state
    // write does not. If loadMediaUsage throws, the setter never runs and the old value stays.
    scope.launch { setMediaUsage(mediaUsageState, withContext(Dispatchers.IO) { loadMediaUsage() }) }
}
