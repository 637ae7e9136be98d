/*
 * A series together with its seasons and its episodes keyed by season number.
 */
package com.norvanex.player.data

data class SeriesInfo(
    val series: Series,
    val seasons: List<Season>,
    val episodes: Map<Int, List<Episode>>
)
