/*
 * Decides whether a wish-list item passes the screen's filters: optional event and person IDs, a
 * mode relative to the viewer, and a text search that ignores accents and case.
 */
package io.selbelix.mobile

import java.text.Normalizer
import java.util.Locale

object WishListFilter {
    /**
     * NFD splits accented letters so the marks can be stripped, turning "Canción" into "cancion".
     */
    fun normalized(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase(Locale.forLanguageTag("es-MX"))
            .trim()

    fun matches(
        item: WishListItem,
        viewerID: Long,
        mode: String,
        eventID: Long = 0,
        personID: Long = 0,
        query: String = ""
    ): Boolean {
        // An ID of 0 turns that filter off.
        if (eventID != 0L && item.eventID != eventID) return false
        if (personID != 0L && item.ownerID != personID) return false
        // Any other mode string applies no mode filter.
        when (mode) {
            "mine" -> if (item.ownerID != viewerID) return false
            "managed" -> if (item.ownerID == viewerID || !item.managedByMe) return false
            "gifts" -> if (
                item.ownerID == viewerID ||
                item.managedByMe ||
                item.commitment !in listOf("gift", "cooperate")
            ) return false
        }
        val needle = normalized(query)
        // An empty query matches everything.
        return needle.isEmpty() || normalized("${item.title} ${item.personName}").contains(needle)
    }
}
