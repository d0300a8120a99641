/*
 * Reads the current media usage totals from the media store.
 */
package com.belneto.whatsappcompanion.desktop

internal suspend fun loadMediaUsage(): MediaUsage = DesktopMediaStore.usage()
