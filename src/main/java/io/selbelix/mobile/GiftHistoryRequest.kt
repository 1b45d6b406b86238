/*
 * Records the wish, circle, viewer, session generation and screen revision that a gift history
 * request was made under. accepts tells whether a result still fits: it needs a session and an
 * exact match on every field, and a null wish or circle never matches.
 */
package io.selbelix.mobile

data class GiftHistoryRequest(
    val wishID: Long,
    val circleID: Long,
    val viewerID: Long,
    val sessionGeneration: Int,
    val screenRevision: Long,
) {
    fun accepts(
        wishID: Long?,
        circleID: Long?,
        viewerID: Long,
        sessionGeneration: Int,
        screenRevision: Long,
        hasSession: Boolean,
    ): Boolean =
        hasSession &&
            wishID == this.wishID &&
            circleID == this.circleID &&
            viewerID == this.viewerID &&
            sessionGeneration == this.sessionGeneration &&
            screenRevision == this.screenRevision
}
