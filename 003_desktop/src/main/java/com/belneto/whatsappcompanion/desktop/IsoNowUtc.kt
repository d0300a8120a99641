package com.belneto.whatsappcompanion.desktop

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** Millisecond precision with a literal 'Z', the first form ChatMessage's timestamp parser reads. */
private val isoUtcFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

/** The current time as an ISO-8601 UTC timestamp, e.g. "2026-07-22T10:22:47.123Z". */
internal fun isoNowUtc(): String = isoUtcFormatter.format(Instant.now())
