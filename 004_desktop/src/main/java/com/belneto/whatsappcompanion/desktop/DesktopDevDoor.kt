/*
 * Pure helpers decide whether developer-only desktop fields are shown. They are shown outside a
 * packaged distribution (no Compose resources dir property), when FLORE_DESKTOP_DEV reads 1, true
 * or yes, or once the user has unlocked them by tapping. The caller stores the tap count and last
 * tap time and passes them back to registerDevDoorTap on every tap.
 */
package com.belneto.whatsappcompanion.desktop

import java.util.Locale

const val DESKTOP_DEV_DOOR_TAP_COUNT: Int = 5
const val DESKTOP_DEV_DOOR_TAP_WINDOW_MS: Long = 3_000L

/** Default delay after which browserWaitTimeoutVisible reports the wait as timed out. */
const val DESKTOP_BROWSER_WAIT_HINT_MS: Long = 60_000L
const val DESKTOP_DEV_ENV_NAME = "FLORE_DESKTOP_DEV"
const val DESKTOP_COMPOSE_RESOURCES_DIR_PROPERTY = "compose.application.resources.dir"

fun isDesktopPackagedDistribution(
    resourcesDir: String? = System.getProperty(DESKTOP_COMPOSE_RESOURCES_DIR_PROPERTY),
): Boolean = !resourcesDir.isNullOrBlank()

fun desktopDevEnvEnabled(
    value: String? = System.getenv(DESKTOP_DEV_ENV_NAME),
): Boolean = when (value?.trim()?.lowercase(Locale.ROOT).orEmpty()) {
    "1", "true", "yes" -> true
    else -> false
}

fun desktopDevFieldsVisible(
    packaged: Boolean,
    envEnabled: Boolean,
    unlocked: Boolean,
): Boolean = !packaged || envEnabled || unlocked

fun registerDevDoorTap(
    previousCount: Int,
    previousTapAtMillis: Long,
    nowMillis: Long,
): Pair<Int, Boolean> {
    // The gap is measured from the previous tap, not the first one. For example, taps at 0, 2500
    // and 5000 ms reach a count of 3, because each gap of 2500 ms is within 3000.
    val count = if (nowMillis - previousTapAtMillis <= DESKTOP_DEV_DOOR_TAP_WINDOW_MS) {
        previousCount + 1
    } else {
        1
    }
    return count to (count >= DESKTOP_DEV_DOOR_TAP_COUNT)
}

/**
 * A start time of 0 means no wait has begun, so the hint stays hidden. With the default, a start
 * of 1000 and a now of 61000 gives true.
 */
fun browserWaitTimeoutVisible(
    startedAtMillis: Long,
    nowMillis: Long,
    hintAfterMillis: Long = DESKTOP_BROWSER_WAIT_HINT_MS,
): Boolean =
    startedAtMillis > 0L && (nowMillis - startedAtMillis) >= hintAfterMillis
