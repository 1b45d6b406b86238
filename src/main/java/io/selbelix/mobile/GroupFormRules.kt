/*
 * Holds the group form checks: the allowed theme and event kinds, a trimmed name length limit and
 * an optional strict date.
 */
package io.selbelix.mobile

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

object GroupFormRules {
    val themes = listOf("coral", "azure", "gold")
    val eventKinds = listOf("birthday", "christmas", "exchange", "gift_month", "wedding", "custom")

    /**
     * Length is counted after trimming, so "  ab  " with max 2 passes.
     */
    fun validName(value: String, max: Int) = value.trim().let { it.isNotEmpty() && it.length <= max }

    fun validDate(value: String): Boolean {
        // An empty date means no date was given, and that is valid.
        if (value.isEmpty()) return true
        if (!value.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}"))) return false
        return try {
            // STRICT resolving with uuuu rejects impossible dates such as 2023-02-30 instead of
            // moving them to the last day of the month.
            val parsed = LocalDate.parse(
                value,
                DateTimeFormatter.ofPattern("uuuu-MM-dd")
                    .withResolverStyle(ResolverStyle.STRICT),
            )
            // The regex already limits the year to four digits, so this check adds only the rule
            // against years before 1900.
            parsed.year in 1900..9999
        } catch (_: Exception) { false }
    }
}
