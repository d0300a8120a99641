/*
 * Lists the two kinds of media that desktop playback distinguishes.
 */
package com.belneto.whatsappcompanion.desktop

enum class DesktopPlaybackMedia { Audio, Video }
