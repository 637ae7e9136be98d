/*
 * A film's listing and detail fields. The id and containerExtension form its stream URL, for
 * example movie/u/p/8.mkv for id 8 and mkv. Missing text is left empty.
 */
package com.norvanex.player.data

data class Movie(
    val id: Int,
    val name: String,
    val cover: String,
    val rating: String,
    val releaseDate: String,
    val categoryId: Int,
    val containerExtension: String,
    val tmdbId: Int,
    val plot: String,
    val cast: String,
    val director: String,
    val genre: String,
    val duration: String,
    val backdropPath: String,
    val country: String,
    val youtubeTrailer: String
)
