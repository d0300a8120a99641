/*
 * Enumerates the three reasons a forward can be rejected.
 */
package com.belneto.whatsappcompanion.desktop

enum class ForwardRejectReason { ViewOnce, TooManyTargets, Failed }
