/*
 * Draws one chat message inside the conversation list. System events exit early as centred text.
 * Other messages become a bubble whose content branch is chosen in a fixed order: contact card,
 * then audio, then other media. Every action is passed up to the caller through callbacks. The
 * only state is inside VoiceMessagePlayer, where each holder is keyed by message id. Playback goes
 * through the shared DesktopAudioPlayer, which reports play and pause changes back through a
 * callback. FooterText gives the small footer texts one shared style.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.cleanSenderName
import java.io.File
import kotlinx.coroutines.launch

/**
 * One message in the conversation. System events are a centred line of text; any other message is
 * a bubble, on the right when outgoing, holding the sender (incoming only; [groupTitle] when the
 * message names none), a contact card, a voice player or a media thumbnail, the body text with the
 * original under a translation, and a footer with the expiry label of [channelType], the
 * translation status, a retranslate button and the time. A failed send offers retry and delete.
 */
@Composable
internal fun MessageRow(
    message: ChatMessage,
    authConfig: AuthConfig,
    uiLanguage: String,
    groupTitle: String? = null,
    retranslating: Boolean = false,
    onRetranslate: (String) -> Unit,
    onRetryFailedSend: (ChatMessage) -> Unit = {},
    onDeleteFailedSend: (ChatMessage) -> Unit = {},
    onOpenMedia: (ChatMessage) -> Unit = {},
    channelType: String = "",
) {
    // System events have no bubble, sender, footer or actions. A null text from
    // desktopSystemMessageText draws as an empty line.
    if (message.messageType == "system") {
        Text(
            text = desktopSystemMessageText(message, uiLanguage, null).orEmpty(),
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        // Returning here keeps the bubble layout below from also being drawn for system events.
        return
    }
    // The direction decides both the side of the screen and the bubble colour.
    val outbound = message.isOutbound
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (outbound) Arrangement.End else Arrangement.Start,
    ) {
        // The bubble is capped at 480dp wide, so long text wraps instead of stretching across the
        // window.
        Column(
            modifier = Modifier
                .widthIn(max = 480.dp)
                .background(
                    if (outbound) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                    RoundedCornerShape(12.dp),
                )
                .padding(horizontal = 10.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // A cleaned sender name takes priority over groupTitle, and a blank group title counts
            // as missing, so an incoming message may show no sender line at all.
            if (!outbound) {
                (cleanSenderName(message.senderName) ?: groupTitle?.takeIf { it.isNotBlank() })?.let { sender ->
                    Text(
                        text = sender,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            // Checked once because it decides both the content branch and whether the body text is
            // hidden.
            val contactCard = shouldRenderContactCard(message)
            // Only the first matching branch is drawn. An audio item therefore gets the player and
            // never a thumbnail, and a message without media that is not a contact card draws
            // nothing here.
            when {
                contactCard -> ContactCardBubble(message, uiLanguage)
                message.media?.type == "audio" -> VoiceMessagePlayer(message, authConfig)
                // Both click handlers go to the same onOpenMedia, so videos and other media open
                // through one path in this row.
                message.media != null -> MediaThumbnail(
                    message = message,
                    authConfig = authConfig,
                    onOpen = { onOpenMedia(message) },
                    onOpenVideo = { onOpenMedia(message) },
                    modifier = Modifier.size(width = 220.dp, height = 160.dp),
                )
            }
            // A contact card already shows the message content, so the body and original text are
            // skipped for it.
            if (!contactCard) {
                message.bodyText()?.let { body ->
                    Text(text = body, style = MaterialTheme.typography.bodyMedium)
                }
                message.secondaryText()?.let { original ->
                    Text(
                        text = original,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Row(
                modifier = Modifier.align(Alignment.End),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The expiry label appears only when the message has an expiry time and the
                // channel type gives a label; a null label draws nothing.
                if (message.ephemeralExpiresAt != null) {
                    messageExpiryLabelForChannel(channelType)?.let { FooterText(it) }
                }
                // A null status label draws nothing.
                message.statusLabel()?.let { FooterText(it) }
                // Retranslate is offered only for translated messages that are not view-once.
                // While retranslating, the icon stays visible but is disabled and dimmed to 38%
                // opacity.
                if (message.translation != null && !message.isViewOnce) {
                    Icon(
                        imageVector = FloreIcons.of(AppGlyph.Refresh),
                        contentDescription = "Retranslate",
                        modifier = Modifier
                            .size(14.dp)
                            .clickable(enabled = !retranslating) { onRetranslate(message.messageId) },
                        tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = if (retranslating) 0.38f else 1f),
                    )
                }
                // The timestamp is always the last footer item before the ticks.
                FooterText(message.formattedTimestamp(uiLanguage))
                // A sent message shows one tick, two once the peer has read it.
                if (outbound && !message.messageId.startsWith("local-") && message.sendStatus != "failed") {
                    FooterText(if (message.readAt != null) "\u2713\u2713" else "\u2713")
                }
            }
            // A failed send, or an Ask AI question saved to be retried, offers its actions.
            askMessageActionChrome(message, desktopAskAiStrings(uiLanguage))?.let { chrome ->
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // For a failed send the label is hidden and only the buttons show; other
                    // chrome, such as a saved Ask AI question, shows its label.
                    if (!chrome.isSendFailed) FooterText(chrome.label)
                    // Retry and Delete use the failed-send callbacks whatever kind of chrome the
                    // message has; each button appears only when its flag is set.
                    if (chrome.canRetry) TextButton(onClick = { onRetryFailedSend(message) }) { Text("Retry") }
                    if (chrome.canDelete) TextButton(onClick = { onDeleteFailedSend(message) }) { Text("Delete") }
                }
            }
        }
    }
}

/**
 * The one style for footer pieces, the voice duration and action labels, so they all read as
 * secondary text.
 */
@Composable
private fun FooterText(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * Play/pause and transcribe for a voice or audio message. The first play fetches the file from the
 * media store and converts it for playback ([playVoiceAudio]); later plays reuse that file. The
 * transcript ([transcribeVoiceMessage]) is shown under the player once there is one.
 */
@Composable
private fun VoiceMessagePlayer(message: ChatMessage, authConfig: AuthConfig) {
    // Every holder below is keyed by messageId, so when a row is reused for another message,
    // preparing, file, error and transcript state all start over.
    val scope = rememberCoroutineScope()
    val preparingAudio = remember(message.messageId) { mutableStateOf(false) }
    val playableAudio = remember(message.messageId) { mutableStateOf<File?>(null) }
    val audioLoadError = remember(message.messageId) { mutableStateOf<String?>(null) }
    // Seeded from the shared player, so a message that is still playing shows pause when its row
    // is composed again.
    var playing by remember(message.messageId) { mutableStateOf(DesktopAudioPlayer.isPlaying(message.messageId)) }
    // Handed to the shared player and to playVoiceAudio so they can flip the icon when playback
    // starts or stops.
    val onAudioState: (Boolean) -> Unit = { playing = it }
    val isTranscribing = remember(message.messageId) { mutableStateOf(false) }
    // A stored transcription that is blank counts as none, so the Transcribe button still shows.
    val manualTranscript = remember(message.messageId) {
        mutableStateOf(message.media?.transcriptionText?.takeIf { it.isNotBlank() })
    }
    val transcribeError = remember(message.messageId) { mutableStateOf<String?>(null) }
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Disabled while the first fetch is running, which stops a second fetch from being
        // started.
        TextButton(
            enabled = !preparingAudio.value,
            onClick = {
                audioLoadError.value = null
                val file = playableAudio.value
                if (file != null) {
                    // A cached file skips the fetch; toggle switches play and pause for this
                    // message id.
                    DesktopAudioPlayer.toggle(file, message.messageId, onAudioState)
                } else {
                    // Set before the coroutine starts, so the button is disabled from this click
                    // onward.
                    preparingAudio.value = true
                    scope.launch {
                        // The helper receives the state holders; the row only reads them to
                        // redraw.
                        playVoiceAudio(message, onAudioState, authConfig, preparingAudio, playableAudio, audioLoadError)
                    }
                }
            },
        ) {
            // Shows pause while playing and play otherwise, based on the callback's last report.
            Text(if (playing) "\u23f8" else "\u25b6")
        }
        // The duration appears only when the media gives a label.
        message.media?.durationLabel()?.let { FooterText(it) }
        audioLoadError.value?.let { error ->
            Text(text = error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
        }
        // Once a transcript exists, whether stored or fetched, the Transcribe button goes away.
        if (manualTranscript.value == null) {
            // Disabled while a request is running; each click clears the old error first.
            TextButton(
                enabled = !isTranscribing.value,
                onClick = {
                    transcribeError.value = null
                    isTranscribing.value = true
                    scope.launch {
                        // The helper receives the busy flag, the transcript holder and the error
                        // holder.
                        transcribeVoiceMessage(authConfig, message, isTranscribing, manualTranscript, transcribeError)
                    }
                },
            ) {
                Text("Transcribe")
            }
        }
    }
    // Drawn after the Row, so it stacks below the controls in the bubble's column rather than
    // beside them.
    manualTranscript.value?.let { transcript ->
        Text(text = transcript, style = MaterialTheme.typography.bodySmall)
    }
    // The transcription error also sits below the player row, separate from the audio load error
    // shown inside it.
    transcribeError.value?.let { error ->
        Text(text = error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
    }
}
