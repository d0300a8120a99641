/*
 * Names three availability states for an AI channel: Unknown, Asleep and Awake.
 */
package com.belneto.whatsappcompanion

enum class AiChannelAvailability {
    Unknown,
    Asleep,
    Awake,
}
