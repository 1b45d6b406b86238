/*
 * Unit tests for the pure rule helpers: gift-history access and response matching, group form
 * checks, wish list filtering and the account-deletion guard. Each test packs its cases into one
 * list and compares it against a list of expected results, so a failure shows every case at once.
 */
package io.selbelix.mobile

import io.selbelix.mobile.AccountDeletionGuard.ready
import io.selbelix.mobile.GiftHistoryAccess.canOpen
import io.selbelix.mobile.GroupFormRules.validDate
import io.selbelix.mobile.GroupFormRules.validName
import org.junit.Assert.assertEquals
import org.junit.Test

class RulesTest {
    @Test
    fun giftHistoryOpensOnlyForAnotherOwnersCommittedWish() {
        // Only the first call opens. Every other case differs from an opening set of arguments in
        // one way: a zero or null id, an owner equal to the viewer, the flag set, or an empty
        // commitment.
        assertEquals(listOf(true, false, false, false, false, false, false, false, false), listOf(
            canOpen(1, 2, 3, 4, false, "cooperate"), canOpen(0, 2, 3, 4, false, "gift"), canOpen(1, null, 3, 4, false, "gift"),
            canOpen(1, 0, 3, 4, false, "gift"), canOpen(1, 2, 0, 4, false, "gift"), canOpen(1, 2, 3, 0, false, "gift"),
            canOpen(1, 2, 3, 3, false, "gift"), canOpen(1, 2, 3, 4, true, "gift"), canOpen(1, 2, 3, 4, false, "")))
    }

    @Test
    fun giftHistoryRequestRejectsStaleResponses() {
        val request = GiftHistoryRequest(1, 2, 3, 4, 5)
        // A response is accepted only when all five values match and the flag is true; each false
        // case changes one of them.
        assertEquals(listOf(true, false, false, false, false, false, false, false), listOf(
            request.accepts(1, 2, 3, 4, 5, true), request.accepts(1, 2, 3, 4, 5, false), request.accepts(null, 2, 3, 4, 5, true),
            request.accepts(1, null, 3, 4, 5, true), request.accepts(1, 9, 3, 4, 5, true), request.accepts(1, 2, 9, 4, 5, true),
            request.accepts(1, 2, 3, 9, 5, true), request.accepts(1, 2, 3, 4, 9, true)))
    }

    @Test
    fun groupFormChecksNamesAndDates() {
        // The padded seven-letter name passes at limit 7, while blank text and an eight-letter
        // name fail.
        assertEquals(listOf(true, false, false), listOf(validName(" Familia ", 7), validName("   ", 7), validName("Familias", 7)))
        assertEquals(listOf(true, true, false, false, false, false), listOf(validDate(""), validDate("2024-02-29"),
            validDate("2023-02-29"), validDate("+2024-02-01"), validDate("1899-12-31"), validDate("2024-2-01")))
    }

    @Test
    fun wishListFilterAppliesEachMode() {
        val own = WishListItem(1, 20, "Libro", "Ana", false, "")
        val dependent = WishListItem(4, 20, "Bicicleta", "Leo", true, "gift")
        val other = WishListItem(2, 21, "Canción", "Beto", false, "cooperate")
        val free = WishListItem(3, 21, "Taza", "Carla", false, "")
        val items = listOf(own, dependent, other, free)
        // Filters as viewer 1, so own is the viewer's wish and dependent is the only managed one.
        fun kept(mode: String, event: Long = 0, person: Long = 0, query: String = "") =
            items.filter { WishListFilter.matches(it, 1, mode, event, person, query) }
        assertEquals(items, kept("all"))
        assertEquals(listOf(own), kept("mine"))
        assertEquals(listOf(dependent), kept("managed"))
        // Gifts keeps the wish with a commitment and drops the one whose commitment is empty.
        assertEquals(listOf(other), kept("gifts"))
        assertEquals(listOf(other, free), kept("all", event = 21))
        assertEquals(listOf(free), kept("all", person = 3))
        // Padding, case and the accent are expected not to matter in the query.
        assertEquals(listOf(other), kept("all", query = " CANCION "))
    }

    @Test
    fun accountDeletionNeedsPasswordWordAndVersion() {
        // A version of 64 lowercase hex characters.
        val version = "ab".repeat(32)
        // Only the exact uppercase word, a non-empty password and the full lowercase version pass;
        // uppercase or 63-character versions fail.
        assertEquals(listOf(true, false, false, false, false), listOf(ready("clave", "ELIMINAR", version), ready("", "ELIMINAR", version),
            ready("clave", "eliminar", version), ready("clave", "ELIMINAR", version.uppercase()), ready("clave", "ELIMINAR", version.drop(1))))
    }
}
