/*
 * Orders seasons by ascending number, comparing them with compareValues.
 */
package com.norvanex.player.data

class SeasonNumberComparator : Comparator<Season> {
    override fun compare(a: Season, b: Season): Int = compareValues(a.number, b.number)
}
