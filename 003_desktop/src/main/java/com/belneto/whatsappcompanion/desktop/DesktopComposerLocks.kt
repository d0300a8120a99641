package com.belneto.whatsappcompanion.desktop

/* Pure enablement rules for the desktop send row's controls. While
 * voice is being prepared ([preparingVoice]), every composer edit
 * surface is locked: the draft text field, send, attach and the
 * candidate actions. */
internal fun desktopTextFieldEnabled(preparingVoice: Boolean): Boolean = !preparingVoice

/**
 * For example, draft "hi" with no recording or preparation gives true. A blank draft, or either
 * voice flag set, gives false.
 */
internal fun desktopSendButtonEnabled(
    draftBlank: Boolean,
    recordingVoice: Boolean,
    preparingVoice: Boolean,
): Boolean = !draftBlank && !recordingVoice && !preparingVoice

/** [attachEnabled] is the caller's own attach lock; this adds
 *  recording and voice preparation on top of it. */
internal fun desktopAttachEnabled(
    attachEnabled: Boolean,
    recordingVoice: Boolean,
    preparingVoice: Boolean,
): Boolean = attachEnabled && !recordingVoice && !preparingVoice

/** The voice button is disabled while voice is being prepared. */
internal fun desktopVoiceButtonEnabled(preparingVoice: Boolean): Boolean = !preparingVoice

/** The candidate-browser bar's buttons: disabled while replies are
 *  being generated or voice is being prepared. */
internal fun desktopCandidateActionsEnabled(generatingReplies: Boolean, preparingVoice: Boolean): Boolean =
    !generatingReplies && !preparingVoice
