/*
 * One wish-list entry, holding the fields that WishListFilter tests.
 */
package io.selbelix.mobile

data class WishListItem(
    val ownerID: Long,
    val eventID: Long,
    val title: String,
    val personName: String,
    val managedByMe: Boolean,
    val commitment: String
)
