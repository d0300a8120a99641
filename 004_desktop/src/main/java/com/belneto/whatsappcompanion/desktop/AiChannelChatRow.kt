/*
 * Draws one AI bot entry as a clickable row: a round avatar, a column with the name above a
 * one-line preview, and an unread badge at the end. It reuses ChatAvatar and UnreadBadge from the
 * chat list, so avatar loading and badge style match ChatListItem. Unlike that row, it receives
 * the name and preview as ready-made strings, and the chat may be null.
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
 * One bot in the AI channel list: avatar, name, last-message preview and unread count. The avatar
 * is the bot chat's picture (fetched with [authConfig] and kept in [DesktopAvatarCache]); a bot
 * without a chat or picture shows its initial.
 */
@Composable
internal fun AiChannelChatRow(
    name: String,
    preview: String,
    unreadCount: Int,
    selected: Boolean,
    authConfig: AuthConfig,
    chat: ChatSummary?,
    onClick: () -> Unit,
) {
    // Modifier order matters here: background and clickable come before padding, so the selection
    // tint and the click target both cover the padded area, not just the content inside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no chat the URL is null and ChatAvatar shows the initial instead; take(1) keeps the
        // first character, so "helper" gives "H", and an empty name leaves the circle blank.
        ChatAvatar(chat?.avatarUrl, authConfig, name.take(1).uppercase())
        // weight(1f) gives this column all the width left after the avatar and badge, so a long
        // name or preview is ellipsized instead of pushing the badge off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = name,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = preview,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // A count of zero or less shows no badge at all.
        if (unreadCount > 0) UnreadBadge(unreadCount)
    }
}
