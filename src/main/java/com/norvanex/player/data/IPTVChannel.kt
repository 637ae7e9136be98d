/*
 * A live channel; epgId keys its guide and may be null or empty.
 */
package com.norvanex.player.data

data class IPTVChannel(
    val id: Int,
    val name: String,
    val icon: String,
    val categoryId: Int,
    val epgId: String?,
    val isActive: Boolean
)
