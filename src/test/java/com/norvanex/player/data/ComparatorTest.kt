/*
 * Checks the orders the client's comparators give. Both EPG start comparators take an XtreamClient
 * and must put an empty start first, then starts in seconds and milliseconds by the time they
 * stand for, then a text date. The XMLTV comparator and the season comparator order by numeric
 * value.
 */
package com.norvanex.player.data

import org.junit.Assert.assertEquals
import org.junit.Test

class ComparatorTest {
    /**
     * The start doubles as the title, and every other field is 0 or empty, so only start can
     * decide the order.
     */
    private fun program(start: String) = EPGProgram(0, start, "", start, "", "")

    @Test
    fun epgComparatorsOrderSecondsMillisAndTextStarts() {
        val client = XtreamClient()
        // 1700003600000 ms is 3600 s after 1700000000 s, so the two numeric starts sort by the
        // moment they denote, and the text date sorts after both.
        val starts = listOf("2023-11-16 00:00:00", "1700003600000", "", "1700000000")
        val sorted = listOf("", "1700000000", "1700003600000", "2023-11-16 00:00:00")
        assertEquals(sorted, starts.map(::program).sortedWith(EpgStartComparator(client)).map { it.start })
        assertEquals(sorted, starts.map(::program).sortedWith(EpgBulkStartComparator(client)).map { it.start })
    }

    @Test
    fun xmltvComparatorOrdersNumericStarts() {
        val starts = listOf("1000", "900", "x")
        // The non-numeric start sorts first. "900" sorting before "1000" shows the values are
        // compared as numbers, not as text.
        assertEquals(listOf("x", "900", "1000"), starts.map(::program).sortedWith(EpgXmltvStartComparator()).map { it.start })
    }

    @Test
    fun seasonComparatorOrdersByNumber() {
        val seasons = listOf(Season(10, "Ten", 1), Season(2, "Two", 1), Season(1, "One", 1))
        // 10 sorts after 2, so seasons are ordered by number, not by name.
        assertEquals(listOf(1, 2, 10), seasons.sortedWith(SeasonNumberComparator()).map { it.number })
    }
}
