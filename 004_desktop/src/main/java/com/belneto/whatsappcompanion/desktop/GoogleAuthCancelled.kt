/*
 * Marks a sign-in that was cancelled or timed out before a code arrived.
 */
package com.belneto.whatsappcompanion.desktop

class GoogleAuthCancelled : Exception("cancelled")
