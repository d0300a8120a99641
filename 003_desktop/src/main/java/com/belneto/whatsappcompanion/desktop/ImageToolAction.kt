/*
 * Names the three image tool actions: extract text, translate and forward.
 */
package com.belneto.whatsappcompanion.desktop

enum class ImageToolAction { ExtractText, Translate, Forward }
