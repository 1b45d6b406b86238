/*
 * Permits gift history only for positive ids, on another person's wish that the viewer does not
 * manage, with a gift or cooperate commitment.
 */
package io.selbelix.mobile

object GiftHistoryAccess {
    fun canOpen(wishID: Long, circleID: Long?, viewerID: Long, ownerID: Long, managedByMe: Boolean, commitment: String): Boolean =
        wishID > 0L && circleID != null && circleID > 0L && viewerID > 0L &&
            ownerID > 0L && ownerID != viewerID && !managedByMe &&
            commitment in listOf("gift", "cooperate")
}
