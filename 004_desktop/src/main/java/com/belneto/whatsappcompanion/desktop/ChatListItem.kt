/*
 * Draws a chat-list row and the pieces it shares with other rows: the round avatar, the unread
 * badge and a check for whether a chat type can be blocked. ChatListItem lays out the avatar, the
 * title with a channel tag, the preview, the time and the badge. ChatAvatar loads the picture in a
 * coroutine through DesktopAvatarCache and shows initials whenever no picture is available. The
 * load restarts whenever the URL or the auth config changes.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.fetchMediaBytes

/**
 * One chat in the chat list: avatar, title, channel tag, last-message preview and time, and the
 * unread count. The avatar is the chat's picture (fetched with [authConfig] and kept in
 * [DesktopAvatarCache]); without a sign-in or a picture it shows the chat's initials.
 */
@Composable
internal fun ChatListItem(
    chat: ChatSummary,
    authConfig: AuthConfig?,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Supplies the short label and the color that the channel tag below uses.
    val channel = desktopChannelPresentation(chat.channelType)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The initials are the fallback shown while the picture is missing or still loading; with
        // a null authConfig no fetch is attempted at all.
        ChatAvatar(chat.avatarUrl, authConfig, chat.avatarInitials())
        Column(modifier = Modifier.weight(1f)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f, fill = false) lets the title shrink and ellipsize when space runs out
                // but never stretch, so the channel tag sits right after the title rather than at
                // the far edge. Unread chats get the heavier SemiBold weight.
                Text(
                    text = chat.displayTitle(),
                    modifier = Modifier.weight(1f, fill = false),
                    fontWeight = if (chat.unreadCount > 0) FontWeight.SemiBold else FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The tag background is the channel color at 16% alpha, so the full-color label
                // text stays readable on top of it.
                Text(
                    text = channel.shortLabel,
                    modifier = Modifier
                        .background(channel.color.copy(alpha = 0.16f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 4.dp),
                    color = channel.color,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Text(
                text = chat.previewText(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // End alignment keeps the time and the badge flush right, even when only one of them is
        // present.
        Column(horizontalAlignment = Alignment.End) {
            // With a null timestamp no time text is emitted, and the badge moves up to the top of
            // the column.
            chat.formattedTimestamp()?.let { time ->
                Text(
                    text = time,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            if (chat.unreadCount > 0) UnreadBadge(chat.unreadCount)
        }
    }
}

/** A 40 dp round avatar: the picture at [avatarUrl] once it loads, otherwise [initials]. */
@Composable
internal fun ChatAvatar(avatarUrl: String?, authConfig: AuthConfig?, initials: String) {
    // A blank URL is treated like a missing one, so an empty string never triggers a fetch.
    val url = avatarUrl?.takeIf { it.isNotBlank() }
    // produceState starts at null and relaunches its producer whenever url or authConfig changes.
    // The state is not reset on relaunch, so it keeps its last value until the new load assigns
    // one.
    val avatar by produceState<ImageBitmap?>(null, url, authConfig) {
        // Without a URL or a sign-in, the value is set to null and the initials stay.
        value = if (url == null || authConfig == null) null else {
            // The cache is keyed by the URL. The lambda fetches the bytes with the auth config and
            // decodes them into an avatar.
            DesktopAvatarCache.getOrLoad(url) {
                // ?.let skips decoding when the fetch returns null. Afterwards, firstOrNull takes
                // the first frame of the decoded avatar, or null when there are no frames.
                fetchMediaBytes(authConfig, url)?.let { decodeDesktopAvatar(it) }
            }?.frames?.firstOrNull()
        }
    }
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        // The delegated state is copied into a local val so it can be smart-cast to non-null for
        // Image.
        val bitmap = avatar
        if (bitmap != null) {
            // Crop fills the whole circle, cutting off the longer side of a non-square picture
            // rather than leaving empty bars.
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Text(
                text = initials,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

/** The unread-count badge of a row. */
@Composable
internal fun UnreadBadge(count: Int) {
    // A 999 dp corner radius is larger than any badge height, so the badge is a pill whatever the
    // digit count, for example 3 or 120.
    Text(
        text = count.toString(),
        modifier = Modifier
            .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(999.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color = MaterialTheme.colorScheme.onPrimary,
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * Whether the chat-row menu offers to block the contact: only direct chats ("dm", in any case)
 * have a contact to block, as in setChatBlocked.
 */
internal fun canBlockFromRow(chatType: String): Boolean =
    chatType.equals("dm", ignoreCase = true)
