package com.belneto.whatsappcompanion.desktop

import java.util.concurrent.atomic.AtomicBoolean

/** Ensures only one install attempt runs until a retryable failure releases the latch. */
internal class DesktopInstallOnce {
    private val started = AtomicBoolean(false)

    /** Returns true exactly once until an explicitly retryable failure releases the latch. */
    fun begin(): Boolean = started.compareAndSet(false, true)

    /** Releases the latch only for failures where retrying is meaningful. */
    fun reopenAfter(status: DesktopInstallStatus): Boolean {
        // Started and Refused never reopen the latch, so begin() stays false after them.
        val retryable = status == DesktopInstallStatus.VerifyFailed ||
            status == DesktopInstallStatus.InstallStartFailed
        if (retryable) started.set(false)
        return retryable
    }
}
