/*
 * Pairs a report reason's value string with its display label.
 */
package com.belneto.whatsappcompanion.desktop

private data class ContactReportReason(val value: String, val label: String)
