/*
 * Reports an import: imported entries pair a String with an Int, and failed lists Strings.
 */
package com.belneto.whatsappcompanion

data class ImportChatsResult(
    val imported: List<Pair<String, Int>>,
    val failed: List<String>,
)
