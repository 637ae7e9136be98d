/*
 * A series season; tests show names like "Season 1" and counted episodes.
 */
package com.norvanex.player.data

data class Season(
    val number: Int,
    val name: String,
    val episodeCount: Int
)
