/*
 * Tests the live-TV side of the client and its shared state: stream URLs built from the server
 * given to initialize, category and channel parsing with their defaults, the isLoading and error
 * flows, and the per-category channel cache that clear empties. The actions list of XtreamTest's
 * mock server shows which requests were really sent.
 */
package com.norvanex.player.data

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class LiveTest : XtreamTest() {

    @Test
    fun initializeNormalisesTheServerForEveryStreamUrl() {
        // A fresh client is used because only URL building is checked and no request is made.
        val client = XtreamClient()
        client.initialize("panel.test:8080/", "u", "p")
        assertEquals("http://panel.test:8080/live/u/p/7.ts", client.getStreamUrl(7))
        assertEquals("http://panel.test:8080/live/u/p/7.m3u8", client.getHlsStreamUrl(7))
        assertEquals("http://panel.test:8080/movie/u/p/8.mkv", client.getMovieStreamUrl(8, "mkv"))
        assertEquals("http://panel.test:8080/series/u/p/9.mp4", client.getEpisodeStreamUrl(9, "mp4"))
        // A given https scheme is kept, and both trailing slashes are trimmed.
        client.initialize("https://panel.test//", "u", "p")
        assertEquals("https://panel.test/live/u/p/7.ts", client.getStreamUrl(7))
    }

    @Test
    fun loadCategoriesPublishesLiveCategoriesWithPositiveIds() = runBlocking {
        val loadingSeen = mutableListOf<Any?>()
        // Records isLoading as each request arrives, which shows it is true while the request is
        // in flight.
        onRequest = { loadingSeen += client.isLoading.value }
        // Ids of 0 or missing are dropped. A missing name becomes "Unknown" and a missing parent
        // becomes 0. order is the entry's position in the reply, so the two kept entries get 0 and
        // 3.
        reply("get_live_categories", """[{"category_id":"3","category_name":"News","parent_id":1},
            {"category_id":"0","category_name":"Zero"},{"category_name":"None"},{"category_id":"5"}]""")

        val categories = client.loadCategories()

        assertEquals(listOf(Category(3, "News", "live", 1, 0), Category(5, "Unknown", "live", 0, 3)), categories)
        assertEquals(categories, client.categories.value)
        assertEquals(listOf<Any?>(true), loadingSeen)
        assertEquals(false, client.isLoading.value)
    }

    @Test
    fun failedCategoryLoadSetsErrorAndKeepsTheOldList() = runBlocking {
        reply("get_live_categories", """[{"category_id":"3","category_name":"News"}]""")
        val old = client.loadCategories()
        // After a good load, a 500 must set error and return an empty list while the published
        // list stays as it was.
        reply("get_live_categories", "oops", 500)

        assertEquals(emptyList<Category>(), client.loadCategories())
        assertEquals("Server returned 500", client.error.value)
        assertEquals(old, client.categories.value)
        assertEquals(false, client.isLoading.value)

        // A wrong password makes the mock answer 401, which reaches error in the same way.
        client.initialize(server.url("/").toString(), "user", "wrong")
        client.loadCategories()
        assertEquals("Server returned 401", client.error.value)
    }

    @Test
    fun loadChannelsParsesChannelsOfACategory() = runBlocking {
        // The icon's surrounding spaces are trimmed. A non-numeric category_id falls back to the
        // category asked for (9), is_active 0 means inactive, a missing epg id gives an empty
        // string and stream_id 0 is dropped.
        reply("get_live_streams", """[
            {"stream_id":1,"name":"One","stream_icon":" http://logo/1.png ","category_id":"4","epg_channel_id":"one.tv"},
            {"stream_id":2,"name":"Two","category_id":"x","is_active":0},
            {"stream_id":0,"name":"Broken"}]""")

        val channels = client.loadChannels(9)

        assertEquals(listOf(
            IPTVChannel(1, "One", "http://logo/1.png", 4, "one.tv", true),
            IPTVChannel(2, "Two", "", 9, "", false)
        ), channels)
        // Loaded channels are published keyed by the category they were asked for.
        assertEquals(mapOf(9 to channels), client.channels.value)
    }

    @Test
    fun channelsAreCachedPerCategoryUntilClear() = runBlocking {
        reply("get_live_streams", """[{"stream_id":1,"name":"One"}]""")
        reply("get_live_categories", """[{"category_id":"3","category_name":"News"}]""")
        client.loadCategories()
        val first = client.loadChannels(9)

        // The repeat call is answered from the cache, so only two actions have been sent.
        assertEquals(first, client.loadChannels(9))
        assertEquals(listOf("get_live_categories", "get_live_streams"), actions)
        client.loadChannels(10)
        assertEquals(3, actions.size)

        // clear empties both flows and the cache, so the same category is fetched again as a
        // fourth action.
        client.clear()
        assertEquals(emptyList<Category>(), client.categories.value)
        assertEquals(emptyMap<Int, List<IPTVChannel>>(), client.channels.value)
        assertEquals(first, client.loadChannels(9))
        assertEquals(4, actions.size)
    }
}
