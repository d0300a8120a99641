/*
 * Exception with the fixed message ai_refused whose displayText carries text to show.
 */
package com.belneto.whatsappcompanion

class AiRefusedException(val displayText: String) : Exception("ai_refused")
