/*
 * Opens a video message in the desktop player and reports through Compose state: the opening flag
 * is cleared in every case, and a failed open sets the error text.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.MutableState

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage

import java.util.concurrent.CancellationException

suspend fun openVideoMessage(
    config: AuthConfig,
    message: ChatMessage,
    videoOpening: MutableState<Boolean>,
    videoOpenError: MutableState<String?>,
) {
    val opened = try {
        DesktopVideoPlayer.open(config, message)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        false
    } finally {
        videoOpening.value = false
    }
    if (!opened) {
        videoOpenError.value = "无法打开"
    }
}
