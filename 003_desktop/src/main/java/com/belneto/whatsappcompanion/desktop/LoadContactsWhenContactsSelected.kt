/*
 * Suspending callback that loads contacts on the state with the session-channel map given at
 * construction, but only while the selected navigation section is Contacts.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class LoadContactsWhenContactsSelected(
    private val state: DesktopChatState,
    private val contactSessionChannels: Map<String, String>,
    private val selectedNav: MutableState<NavSection>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The section is read when the callback runs, so a change of section after construction
        // still counts.
        if (selectedNav.value == NavSection.Contacts) {
            state.loadContacts(contactSessionChannels)
        }
    }
}
