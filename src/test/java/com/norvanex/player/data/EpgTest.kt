/*
 * Tests the client's guide calls against the mock server from XtreamTest. Every programme is
 * placed at an offset from one fixed now, so the current and next programmes follow from those
 * offsets. getEPG, getEPGBulk and the XMLTV cache are each checked for what they parse and for
 * which actions they send, in order, including their fallbacks.
 */
package com.norvanex.player.data

import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EpgTest : XtreamTest() {
    /**
     * Read once per test instance, and every programme and XMLTV time is an offset from it. This
     * keeps the current and next picks stable while the test runs.
     */
    private val now = System.currentTimeMillis() / 1000

    /** A programme running from now + [from] to now + [to] seconds. */
    private fun programme(title: String, from: Long, to: Long) =
        """{"title":"$title","start_timestamp":"${now + from}","stop_timestamp":"${now + to}"}"""

    /**
     * Titles may arrive Base64-encoded, and the guide mixes one encoded title with plain ones so
     * both cases are parsed.
     */
    private fun base64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    /**
     * Listed out of time order: Late Show runs from +1200 to +3000 s, News at Ten from -600 to
     * +1200 (on now) and World Cup from -7200 to -600 (over). The expected list and the now/next
     * pick therefore need the client to sort by start.
     */
    private val guide = """{"epg_listings":[${programme("Late Show", 1200, 3000)},
        ${programme(base64("News at Ten"), -600, 1200)},${programme("World Cup", -7200, -600)}]}"""

    @Test
    fun getEpgDecodesTitlesAndPicksNowAndNext() = runBlocking {
        reply("get_short_epg", guide)

        val update = client.getEPG(5, "five.tv")!!

        assertEquals(5, update.streamId)
        assertEquals("News at Ten", update.currentProgram?.title)
        assertEquals("Late Show", update.nextProgram?.title)
        assertEquals(listOf("World Cup", "News at Ten", "Late Show"), update.programs.map { it.title })
        // A single action: a non-empty short guide never leads to the table fallback.
        assertEquals(listOf("get_short_epg"), actions)
    }

    @Test
    fun getEpgTriesTheSimpleTableOnlyAfterAnEmptyShortGuide() = runBlocking {
        // Only an empty short guide sends the client on to get_simple_data_table, whose listings
        // are keyed by the epg id passed to getEPG.
        reply("get_short_epg", """{"epg_listings":[]}""")
        reply("get_simple_data_table", """{"epg_listings":{"five.tv":[${programme("Match", -60, 60)}]}}""")

        assertEquals("Match", client.getEPG(5, "five.tv")?.currentProgram?.title)
        assertEquals(listOf("get_short_epg", "get_simple_data_table"), actions)

        // The short guide still answers empty. Called with no epg id and given a table without
        // listings, getEPG gives null rather than an empty update.
        reply("get_simple_data_table", "{}")
        assertNull(client.getEPG(5))
    }

    @Test
    fun getEpgBulkReadsListingsPerStream() = runBlocking {
        // Stream 1 reuses guide's array. The key "x" is not a number and stream 3 has no
        // programmes, so neither appears in the result.
        reply("get_epg_bulk", """{"epg_listings":{"1":${guide.substringAfter(":").dropLast(1)},
            "2":[${programme("Match", -60, 60)}],"x":[],"3":[]}}""")

        val bulk = client.getEPGBulk(categoryId = 4)

        assertEquals(listOf(1, 2), bulk.keys.toList())
        assertEquals("News at Ten", bulk[1]?.currentProgram?.title)
        assertEquals("Late Show", bulk[1]?.nextProgram?.title)
        assertEquals("Match", bulk[2]?.currentProgram?.title)
    }

    @Test
    fun serverWithoutBulkGuideFallsBackToOneGuidePerStream() = runBlocking {
        reply("get_short_epg", guide)
        // onRequest runs on the server's threads. Counting the requests in flight while each one
        // waits 100 ms measures how many requests getEPGBulk sends at once.
        val inFlight = AtomicInteger()
        val mostInFlight = AtomicInteger()
        onRequest = {
            mostInFlight.accumulateAndGet(inFlight.incrementAndGet(), ::maxOf)
            Thread.sleep(100)
            inFlight.decrementAndGet()
        }
        // Twelve ids are more than one batch of 10, so the limit on requests in flight can
        // actually be reached.
        val ids = (1..12).toList()

        // No get_epg_bulk reply is set, so the mock answers 404 and the client falls back to
        // get_short_epg for each stream.
        val bulk = client.getEPGBulk(streamIds = ids)

        assertEquals(ids.toSet(), bulk.keys)
        // The range 2..10 requires the requests to overlap, but never more than 10 at a time.
        assertTrue("at most one batch of 10 at once: $mostInFlight", mostInFlight.get() in 2..10)
        assertEquals("News at Ten", bulk[12]?.currentProgram?.title)
        assertEquals(listOf("get_epg_bulk") + List(12) { "get_short_epg" }, actions)

        // After the 404, the client stops trying the bulk action, so this call adds no second
        // get_epg_bulk.
        client.getEPGBulk(streamIds = listOf(1))
        assertEquals(1, actions.count { it == "get_epg_bulk" })
    }

    @Test
    fun failedFirstBulkProbeOtherThan404KeepsBulk() = runBlocking {
        // A 500 gives an empty map but, unlike a 404, keeps the bulk action in use, so the next
        // call tries it again.
        reply("get_epg_bulk", "down", 500)
        assertEquals(emptyMap<Int, EPGUpdate>(), client.getEPGBulk(streamIds = listOf(1)))
        client.getEPGBulk(streamIds = listOf(1))
        assertEquals(listOf("get_epg_bulk", "get_epg_bulk"), actions)
    }

    /**
     * Formats a time as XMLTV's yyyyMMddHHmmss with a +0000 offset, in UTC.
     */
    private fun xmltvTime(secondsFromNow: Long) =
        SimpleDateFormat("yyyyMMddHHmmss +0000", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date((now + secondsFromNow) * 1000))

    @Test
    fun loadXmltvEpgFillsTheCache() = runBlocking {
        // The reply mixes channel ids that differ in case, programmes out of order, an entity in a
        // title, a +0200 offset and a programme without a title.
        reply("xmltv.php", """<?xml version="1.0" encoding="UTF-8"?><tv>
            <programme start="${xmltvTime(600)}" stop="${xmltvTime(1800)}" channel="One.TV"><title>Next &amp; Last</title></programme>
            <programme start="${xmltvTime(-600)}" stop="${xmltvTime(600)}" channel="One.TV"><title>Now</title><desc>Live</desc></programme>
            <programme start="20240101120000 +0200" stop="20240101130000 +0200" channel="two.tv"><title>Old</title></programme>
            <programme start="20240101130000 +0200" stop="20240101140000 +0200" channel="two.tv"><desc>No title</desc></programme>
            </tv>""")
        // Nothing has been loaded yet, so the cache starts out not ready.
        assertFalse(client.isXmltvCacheReady())

        assertTrue(client.loadXmltvEpg())

        assertTrue(client.isXmltvCacheReady())
        assertEquals(2, client.getXmltvCacheSize())
        val two = client.getEpgFromXmltvCache("two.tv")
        // 20240101120000 +0200 is 10:00 UTC, stored as Unix seconds 1704103200. The untitled
        // programme is left out, so only one entry remains.
        assertEquals(listOf("1704103200" to "1704106800"), two.map { it.start to it.end })
        // one.tv finds the programmes stored under One.TV despite the different case. They come
        // back sorted by start, and &amp; is unescaped.
        assertEquals(listOf("Now", "Next & Last"), client.getEpgFromXmltvCache("one.tv").map { it.title })

        val channels = listOf(IPTVChannel(1, "One", "", 1, "one.tv", true), IPTVChannel(2, "No guide", "", 1, null, true))
        val bulk = client.getEPGBulkFromXmltv(channels)
        // The channel with a null epgId gets no entry rather than an empty update.
        assertEquals(setOf(1), bulk.keys)
        assertEquals("Now", bulk[1]?.currentProgram?.title)
        assertEquals("Next & Last", bulk[1]?.nextProgram?.title)
    }

    @Test
    fun failedXmltvDownloadGivesFalse() = runBlocking {
        // A failed download returns false and leaves the cache not ready.
        reply("xmltv.php", "", 500)
        assertFalse(client.loadXmltvEpg())
        assertFalse(client.isXmltvCacheReady())
    }
}
