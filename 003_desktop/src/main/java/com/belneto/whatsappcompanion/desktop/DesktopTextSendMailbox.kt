/*
 * Buffers text-send jobs in an unbounded channel for one caller-supplied drain coroutine to
 * consume. Jobs offered before the drain starts stay queued until it reads them.
 */
package com.belneto.whatsappcompanion.desktop

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/** WhatsApp text-send mailbox. The drain coroutine is started at most once. */
class DesktopTextSendMailbox {
    val jobs = Channel<DesktopTextSendJob>(Channel.UNLIMITED)
    private val drainStarted = AtomicBoolean(false)

    /**
     * Because the capacity is unlimited, the channel never fills, so this returns false only after
     * close.
     */
    fun offer(job: DesktopTextSendJob): Boolean = jobs.trySend(job).isSuccess

    fun startDrain(
        scope: CoroutineScope,
        drain: suspend () -> Unit,
    ) {
        if (!drainStarted.compareAndSet(false, true)) return
        scope.launch { drain() }
    }

    fun close() {
        jobs.close()
    }
}
