/*
 * Turns a contact-card chat message into a name and phone number, and draws it as a bubble whose
 * click opens a copy-number menu. resolveContactCard does the core work. It reads the first entry
 * of a contacts_json array when that array holds two or more cards, and otherwise reads the
 * single-card payload fields. It takes a phone from an explicit field or the first vCard TEL line,
 * and drops that phone when it repeats the name. The bubble and the copy action each resolve the
 * message on their own, and copying goes through the replaceable contactCardClipboardWriter.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.contactCardLabel
import com.belneto.whatsappcompanion.isContactMessageType
import com.belneto.whatsappcompanion.resolveUiLanguageCode
import com.belneto.whatsappcompanion.stripJidSuffix
import org.json.JSONArray

/** Swappable clipboard writer; defaults to the OS clipboard. */
var contactCardClipboardWriter: (String) -> Boolean = ::writeTextToSystemClipboard

/**
 * View-once messages are excluded even when their type is a contact type, the same check
 * resolveContactCard makes.
 */
fun shouldRenderContactCard(message: ChatMessage): Boolean {
    return !message.isViewOnce && isContactMessageType(message.messageType)
}

/**
 * Only the copy label is localized: zh, ms and ta get their own text, and any other or null
 * language falls back to English after resolveUiLanguageCode.
 */
fun desktopContactCardStrings(uiLanguage: String?): DesktopContactCardStrings =
    DesktopContactCardStrings(
        copyNumber =
            when (resolveUiLanguageCode(uiLanguage.orEmpty())) {
                "zh" -> "\u590D\u5236\u53F7\u7801"
                "ms" -> "Salin nombor"
                "ta" -> "\u0B8E\u0BA3\u0BCD\u0BA3\u0BC8 \u0BA8\u0B95\u0BB2\u0BC6\u0B9F\u0BC1"
                else -> "Copy number"
            },
    )

/** Telegram and Flore addresses are not phone numbers. */
fun isTelegramAddress(value: String?): Boolean =
    value?.trim()?.startsWith("telegram:", ignoreCase = true) == true

/**
 * The value is trimmed and the prefix ignores case, so " FLORE:abc" matches; null gives false.
 */
fun isFloreAddress(value: String?): Boolean =
    value?.trim()?.startsWith("flore:", ignoreCase = true) == true

fun isNativeNonPhoneAddress(value: String?): Boolean {
    return isTelegramAddress(value) || isFloreAddress(value)
}

/** Digits of a plausible phone number (9 to 15 digits), or null. */
fun contactCardDigits(value: String?): String? {
    // These prefixed addresses return null before digit extraction, so numeric ids after the
    // prefix are never read as a phone.
    if (isNativeNonPhoneAddress(value)) return null
    // Only ASCII digits survive. For example, "+55 11 91234-5678" becomes 5511912345678, which has
    // 13 digits and passes, while "12345" is too short and gives null.
    val digits = value?.let { stripJidSuffix(it) }?.filter { it in '0'..'9' }.orEmpty()
    return digits.takeIf { it.length in 9..15 }
}

/**
 * The match is trimmed and case-insensitive, so "Contacts " counts as a placeholder but "contact
 * card" does not.
 */
fun isRawContactWord(value: String): Boolean {
    val normalized = value.trim().lowercase()
    return normalized == "contact" || normalized == "contacts"
}

fun contactCardName(message: ChatMessage): String? {
    val payload = message.payloadJson
    // Keys are tried in this order, and blank values and placeholder words are skipped. A
    // displayName of "Contact" therefore falls through to name or fn.
    val fromPayload =
        sequenceOf(
            payload?.get("displayName") as? String,
            payload?.get("display_name") as? String,
            payload?.get("name") as? String,
            payload?.get("fn") as? String,
        ).mapNotNull { value -> value?.trim()?.takeIf { it.isNotEmpty() } }
            .firstOrNull { !isRawContactWord(it) }
    if (fromPayload != null) return fromPayload
    // The message text is the last fallback, under the same blank and placeholder rules.
    return message.originalText?.trim()?.takeIf { it.isNotEmpty() && !isRawContactWord(it) }
}

fun firstTel(vcard: String?): String? {
    if (vcard.isNullOrBlank()) return null
    // The group captures everything after the first colon, so parameters such as TEL;TYPE=CELL:+1
    // 555 still yield "+1 555".
    val linePattern = Regex("^TEL[^:]*:(.+)$", RegexOption.IGNORE_CASE)
    // The split accepts LF or CRLF, and each line is trimmed before matching.
    for (line in vcard.split(Regex("\\r?\\n"))) {
        val match = linePattern.matchEntire(line.trim()) ?: continue
        val value = match.groupValues[1].trim()
        // A TEL line whose value is only spaces trims to empty and is skipped in favor of a later
        // TEL line.
        if (value.isNotEmpty()) return value
    }
    return null
}

/**
 * A non-blank explicit phone wins, and the vCard is read only when that phone is missing or blank.
 */
fun contactPhone(
    phoneNumber: String?,
    vcard: String?,
): String? =
    phoneNumber?.trim()?.takeIf { it.isNotEmpty() }
        ?: firstTel(vcard)

/**
 * Because && binds tighter than ||, this is true when the trimmed name equals the trimmed phone,
 * or when both yield the same plausible digit string. For example, the name "+1 555 010 0000" and
 * the phone "15550100000" both give 15550100000, so the phone is hidden.
 */
fun hidesDuplicateNumber(
    name: String?,
    phone: String,
): Boolean =
    name?.trim().orEmpty().isNotEmpty() && name?.trim() == phone.trim() ||
        (
            contactCardDigits(name)?.let { it == contactCardDigits(phone) } == true
        )

private fun contactsJsonCards(raw: String?): List<JsonContactCard> {
    if (raw.isNullOrBlank()) return emptyList()
    // Malformed JSON gives an empty list, which sends the caller to the single-card fields.
    val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
    return buildList {
        for (i in 0 until array.length()) {
            // Entries that are not objects are skipped, so result positions can differ from array
            // positions.
            val obj = array.optJSONObject(i) ?: continue
            add(
                JsonContactCard(
                    name = obj.optString("displayName").trim().takeIf { it.isNotEmpty() },
                    phoneNumber =
                        if (obj.has("phoneNumber") && !obj.isNull("phoneNumber")) {
                            obj.optString("phoneNumber")
                        } else {
                            null
                        },
                    vcard = obj.optString("vcard").trim().takeIf { it.isNotEmpty() },
                ),
            )
        }
    }
}

internal fun resolveContactCard(message: ChatMessage): ResolvedContactCard? {
    if (!isContactMessageType(message.messageType)) return null
    if (message.isViewOnce) return null
    val payload = message.payloadJson
    val contacts = contactsJsonCards(payload?.get("contacts_json") as? String)
    val name: String?
    val rawPhone: String?
    if (contacts.size >= 2) {
        val first = contacts[0]
        // A placeholder name becomes null here, and this branch has no fallback to the message
        // text.
        name = first.name?.takeIf { !isRawContactWord(it) }
        rawPhone = contactPhone(first.phoneNumber, first.vcard)
    } else {
        name = contactCardName(message)
        rawPhone =
            contactPhone(
                payload?.get("phoneNumber") as? String,
                payload?.get("vcard") as? String,
            )
    }
    // Only the phone is suppressed when it duplicates the name, so the bubble does not show the
    // same value twice; the name stays.
    val phone = rawPhone?.takeIf { !hidesDuplicateNumber(name, it) }
    return ResolvedContactCard(name = name, phone = phone)
}

/** Phone to copy for a contact-card message (null when hidden). */
fun contactCardPhone(message: ChatMessage): String? = resolveContactCard(message)?.phone

fun contactCardDisplayName(message: ChatMessage): String =
    resolveContactCard(message)?.name.orEmpty()

/**
 * A missing or hidden phone gives no rows, and through contactCardClickable that also means no
 * click handler.
 */
fun contactCardMenuRows(phone: String?): List<ContactCardMenuRow> {
    if (phone.isNullOrBlank()) return emptyList()
    return listOf(ContactCardMenuRow.CopyNumber)
}

fun contactCardClickable(rows: List<ContactCardMenuRow>): Boolean = rows.isNotEmpty()

/**
 * Non-empty parts are joined with newlines, for example "Ana\n5511912345678\n" followed by the
 * label.
 */
fun contactCardSemantics(
    name: String?,
    phone: String?,
    label: String,
): String =
    listOfNotNull(
        name?.takeIf { it.isNotEmpty() },
        phone?.takeIf { it.isNotEmpty() },
        label.takeIf { it.isNotEmpty() },
    ).joinToString("\n")

/**
 * Re-resolving means exactly the displayed phone is copied. With no phone this returns false and
 * leaves the clipboard untouched; otherwise it returns the writer's result.
 */
fun copyContactCardNumber(message: ChatMessage): Boolean {
    val phone = resolveContactCard(message)?.phone
    if (phone.isNullOrBlank()) return false
    return contactCardClipboardWriter(phone)
}

@Composable
fun ContactCardBubble(
    message: ChatMessage,
    uiLanguage: String?,
    modifier: Modifier = Modifier,
) {
    val resolved = resolveContactCard(message)
    val name = resolved?.name.orEmpty()
    val phone = resolved?.phone
    val label = contactCardLabel(uiLanguage.orEmpty())
    val rows = contactCardMenuRows(phone)
    val semantics = contactCardSemantics(name, phone, label)
    val strings = desktopContactCardStrings(uiLanguage)
    // Menu visibility is remembered across recompositions but is not keyed on the message.
    var menuOpen by remember { mutableStateOf(false) }
    val baseModifier =
        modifier.semantics(mergeDescendants = true) {
            contentDescription = semantics
        }
    val effectiveModifier =
        if (contactCardClickable(rows)) {
            // The click only opens the menu; copying happens in the menu item.
            baseModifier.clickable(role = Role.Button) { menuOpen = true }
        } else {
            baseModifier
        }
    Box {
        Row(
            modifier = effectiveModifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(
                imageVector = FloreIcons.of(AppGlyph.Contacts),
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                if (name.isNotEmpty()) {
                    Text(name, style = MaterialTheme.typography.bodyMedium)
                }
                if (!phone.isNullOrEmpty()) {
                    Text(phone, style = MaterialTheme.typography.bodyMedium)
                }
                Text(
                    label,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Placing the menu inside the Box anchors it to the bubble, and it can open only when the
        // row was made clickable.
        DropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { menuOpen = false },
        ) {
            // The menu is closed before copying, and the copy result is ignored.
            DropdownMenuItem(
                text = { Text(strings.copyNumber) },
                onClick = {
                    menuOpen = false
                    copyContactCardNumber(message)
                },
            )
        }
    }
}
