/*
 * Send states stored in AskDocOp.state, which defaults to Sending.
 */
package com.belneto.whatsappcompanion.desktop

enum class AskDocOpState { Sending, Answering, PendingRetryable, FailedRetryable, FailedTerminal, Done }
