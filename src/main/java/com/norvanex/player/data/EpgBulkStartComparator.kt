/*
 * Orders programs by ascending start time, parsed through the client; compareValues sorts a null
 * parse result before any other value.
 */
package com.norvanex.player.data

/**
 * Compare bulk EPG programs by start time.
 */
class EpgBulkStartComparator(
    private val client: XtreamClient
) : Comparator<EPGProgram> {
    override fun compare(a: EPGProgram, b: EPGProgram): Int {
        val aTime = client.parseEpgTimestamp(a.start)
        val bTime = client.parseEpgTimestamp(b.start)
        return compareValues(aTime, bTime)
    }
}
