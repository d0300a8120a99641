/*
 * Renders state.contactsState as a placeholder, an error line or a scrolling list. The user taps a
 * contact to hand it to onContactSelected, which the caller uses to open that contact's chat.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.ChatSummary

/** The user's own contacts and each account's contacts; opening one opens its chat. */
@Composable
internal fun ContactsPanel(state: DesktopChatState, onContactSelected: (DesktopContact) -> Unit) {
    when (val contacts = state.contactsState) {
        // Idle shares the loading placeholder, so the ellipsis shows even before any load has
        // started.
        DesktopContactsState.Idle, DesktopContactsState.Loading -> Text("…", Modifier.padding(12.dp))
        is DesktopContactsState.Error -> Text(contacts.message, Modifier.padding(12.dp), color = MaterialTheme.colorScheme.error)
        is DesktopContactsState.Success -> LazyColumn(Modifier.fillMaxSize()) {
            // Rows are built by index over the loaded list. An empty result shows an empty list
            // with no message.
            items(contacts.contacts.size) { index ->
                val contact = contacts.contacts[index]
                Column(
                    Modifier.fillMaxWidth()
                        .clickable(enabled = contact.canOpenChat) { onContactSelected(contact) }
                        .padding(12.dp),
                ) {
                    Text(contact.displayName)
                    // The second line appears only for contacts that have a subtitle.
                    contact.subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
    }
}
