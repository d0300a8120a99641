/*
 * Parses release version strings of one to three numeric parts and orders them part by part.
 * DesktopReleaseConfig uses parseOrNull to validate its version.
 */
package com.belneto.whatsappcompanion.desktop

import java.math.BigInteger

internal data class DesktopReleaseVersion(
    private val parts: List<BigInteger>
) : Comparable<DesktopReleaseVersion> {
    override fun compareTo(other: DesktopReleaseVersion): Int {
        // Shorter versions are padded with zeros, so 1.2 compares equal to 1.2.0 and below 1.2.1.
        val count = maxOf(parts.size, other.parts.size)
        for (index in 0 until count) {
            val first = parts.getOrElse(index) { BigInteger.ZERO }
            val second = other.parts.getOrElse(index) { BigInteger.ZERO }
            // Parts compare as numbers, not text, so 1.10 is above 1.9 because 10 > 9.
            val comparison = first.compareTo(second)
            if (comparison != 0) return comparison
        }
        return 0
    }

    companion object {
        private val pattern = Regex("^[0-9]+(?:\\.[0-9]+){0,2}$")
        fun parseOrNull(value: String): DesktopReleaseVersion? {
            if (!pattern.matches(value)) return null
            // BigInteger keeps long digit runs from overflowing, and leading zeros drop, so 01
            // parses as 1.
            return DesktopReleaseVersion(value.split('.').map { it.toBigInteger() })
        }
    }
}
