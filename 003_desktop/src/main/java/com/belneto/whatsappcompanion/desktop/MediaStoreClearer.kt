/*
 * Suspend extension on CoroutineScope that delegates all of its work to
 * DesktopMediaStore.clearAll.
 */
package com.belneto.whatsappcompanion.desktop

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.clearMediaStore() = DesktopMediaStore.clearAll()
