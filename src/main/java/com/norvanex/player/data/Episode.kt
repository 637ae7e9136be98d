/*
 * One series episode, with the season number and file extension its stream URL needs.
 */
package com.norvanex.player.data

data class Episode(
    val id: Int,
    val episodeNum: Int,
    val seasonNum: Int,
    val title: String,
    val plot: String,
    val duration: String,
    val releaseDate: String,
    val containerExtension: String,
    val image: String
)
