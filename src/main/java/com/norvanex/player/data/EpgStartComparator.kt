/*
 * Sorts programs earliest first by the client-parsed start; if parsing yields null, compareValues
 * places that program first.
 */
package com.norvanex.player.data

/**
 * Compare EPG programs by start time.
 */
class EpgStartComparator(
    private val client: XtreamClient
) : Comparator<EPGProgram> {
    override fun compare(a: EPGProgram, b: EPGProgram): Int {
        val aTime = client.parseEpgTimestamp(a.start)
        val bTime = client.parseEpgTimestamp(b.start)
        return compareValues(aTime, bTime)
    }
}
