/*
 * Lists the four menu rows: input language, output language, tone and gender.
 */
package com.belneto.whatsappcompanion.desktop

enum class ConversationLanguageMenuRow {
    INPUT_LANGUAGE,
    OUTPUT_LANGUAGE,
    TONE,
    GENDER
}
