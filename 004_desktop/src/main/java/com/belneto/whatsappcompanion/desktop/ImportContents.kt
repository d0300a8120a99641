/*
 * Two choices for what an import takes in: chats with media, or chats alone.
 */
package com.belneto.whatsappcompanion.desktop

enum class ImportContents { CHATS_AND_MEDIA, CHATS_ONLY }
