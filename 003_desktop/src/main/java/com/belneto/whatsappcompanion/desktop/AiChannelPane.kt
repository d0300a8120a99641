/*
 * Lists the AI channel's bots from DesktopChatState, with a loading or asleep notice and the last
 * error above them, and a name field that creates a bot. Opening and creating go through callback
 * objects remembered per state. AiChannelItemContent draws each bot row from the chat list, the
 * selected chat and the auth config.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belneto.whatsappcompanion.AiChannelAvailability
import com.belneto.whatsappcompanion.AiChannelBot

/** The AI channel: its bots and whether they are available, a new bot from a name, a bot's chat. */
@Composable
internal fun AiChannelPane(state: DesktopChatState) {
    // Without an auth config nothing is drawn; the config is also what each row receives.
    val config = state.authConfig ?: return
    val bots = state.aiChannelBots
    val openBot = remember(state) { OpenAiChannelBotCallback(state) }
    val createBot = remember(state) { CreateAiChannelBotFromNameCallback(state) }
    var name by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        Text("AI", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(8.dp))
        // The loading mark shows only while the list is still empty, so a reload with bots present
        // shows none. Asleep shows whenever that first-load case does not apply.
        when {
            state.loadingAiChannel && bots.isEmpty() -> Text("…", Modifier.padding(horizontal = 8.dp))
            state.aiChannelAvailability == AiChannelAvailability.Asleep -> Text("Asleep", Modifier.padding(horizontal = 8.dp))
        }
        state.aiChannelError?.let { Text(it, Modifier.padding(horizontal = 8.dp), color = MaterialTheme.colorScheme.error) }
        LazyColumn(Modifier.weight(1f)) {
            // Keys come from each bot's id, so rows keep their state when the list changes order.
            items(
                count = bots.size,
                key = AiChannelItemKey({ (it as AiChannelBot).id }, bots),
                contentType = AiChannelItemContentType({ "bot" }, bots),
            ) { index ->
                AiChannelItemContent(bots, index, state.chats, state.selectedChat, config, openBot)
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(name, { name = it }, Modifier.weight(1f), singleLine = true, label = { Text("Name") })
            // The field is cleared right after createBot is called, whatever the call's outcome.
            // The button stays disabled for a blank name or while a bot is being created.
            TextButton(
                onClick = {
                    createBot(name)
                    name = ""
                },
                enabled = name.isNotBlank() && !state.creatingAiBot,
            ) { Text("Create") }
        }
    }
}
