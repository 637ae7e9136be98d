/*
 * Orders programs by the start value that nn1.ab returns, treating a null result as 0L.
 */
package com.norvanex.player.data

import unnamed.nn1

class EpgXmltvStartComparator : Comparator<EPGProgram> {
    override fun compare(a: EPGProgram, b: EPGProgram): Int {
        val aStart = nn1.ab(a.start) ?: 0L
        val bStart = nn1.ab(b.start) ?: 0L
        return compareValues(aStart, bStart)
    }
}
