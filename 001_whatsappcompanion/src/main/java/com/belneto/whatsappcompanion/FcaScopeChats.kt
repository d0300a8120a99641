package com.belneto.whatsappcompanion

/** Which chats an [FcaScope] covers. */
sealed interface FcaScopeChats {
    /** Every chat in the archive. */
    data object All : FcaScopeChats

    /**
     * Only the chats listed.
     *
     * @property chatIds the included chat IDs.
     */
    data class Only(val chatIds: List<String>) : FcaScopeChats
}
