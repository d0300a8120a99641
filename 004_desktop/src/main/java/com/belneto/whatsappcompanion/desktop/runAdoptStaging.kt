/*
 * Runs adoptStaging with the config and the already normalized target and source, in that order,
 * and returns its result unchanged.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AdoptStagingResult
import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.adoptStaging

private suspend fun runAdoptStaging(
  config: AuthConfig,
  normalizedTarget: String,
  normalizedSource: String
): AdoptStagingResult = adoptStaging(config, normalizedTarget, normalizedSource)
