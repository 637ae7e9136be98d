/*
 * A series, either as listed by category or as the info part of SeriesInfo. Text fields the server
 * leaves out stay empty and numbers stay 0.
 */
package com.norvanex.player.data

data class Series(
    val id: Int,
    val name: String,
    val cover: String,
    val plot: String,
    val cast: String,
    val director: String,
    val genre: String,
    val releaseDate: String,
    val rating: String,
    val categoryId: Int,
    val backdropPath: String,
    val tmdbId: Int,
    val country: String,
    val thumbnail: String,
    val youtubeTrailer: String
)
