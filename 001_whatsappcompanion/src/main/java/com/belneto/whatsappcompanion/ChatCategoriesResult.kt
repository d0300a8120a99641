package com.belneto.whatsappcompanion

/** The categories a chat belongs to, and whether it may be categorized at all. */
data class ChatCategoriesResult(
    val categoryIds: Set<String>,
    val canCategorize: Boolean,
)
