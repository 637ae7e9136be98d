/*
 * Tests the film and series calls of the client against XtreamTest's mock server. Each test sets
 * JSON replies and checks how the client fills gaps while parsing: where a plot is found, which
 * ids are dropped, and the default category and container. It also checks how series info becomes
 * sorted seasons and episodes, and that an unreadable reply gives null.
 */
package com.norvanex.player.data

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VodTest : XtreamTest() {

    @Test
    fun loadsFilmCategoriesFilmsAndFilmInfo() = runBlocking {
        // Category -1 is dropped, so only positive ids remain.
        reply("get_vod_categories", """[{"category_id":"6","category_name":"Films"},{"category_id":"-1"}]""")
        // Film 11's plot is JSON with an empty plot, so its inner description is used. Film 12's
        // blank plot falls back to description. Film 13's plot is JSON but not an object and ends
        // up empty. The entry without a stream_id is dropped.
        reply("get_vod_streams", """[
            {"stream_id":11,"name":"Wrapped","plot":"{\"plot\":\"\",\"description\":\"Inner text\"}","category_id":"6"},
            {"stream_id":12,"name":"Plain","plot":" ","description":"From description","container_extension":"mkv","runtime":"90"},
            {"stream_id":13,"name":"Bad","plot":"[1]","category_id":"x"},{"name":"No id"}]""")
        reply("get_vod_info", """{"info":{"name":"Info name","plot":"","genre":"Drama","releasedate":"2020"},
            "movie_data":{"name":"Data name","plot":"Data plot","category_id":"6","container_extension":"avi","genre":"Other"}}""")

        assertEquals(listOf(Category(6, "Films", "movie", 0, 0)), client.loadMovieCategories())
        // Asked for category 7: a missing category_id (film 12) gives 0, but a non-numeric one
        // (film 13) gives 7. A missing container gives mp4.
        val movies = client.loadMovies(7)
        assertEquals(listOf(11, 12, 13), movies.map { it.id })
        assertEquals(listOf("Inner text", "From description", ""), movies.map { it.plot })
        assertEquals(listOf(6, 0, 7), movies.map { it.categoryId })
        assertEquals(listOf("mp4", "mkv", "mp4"), movies.map { it.containerExtension })
        assertEquals("90", movies[1].duration)

        // Name, genre and release date come from info. Info's empty plot falls back to
        // movie_data's plot, the container and category come from movie_data, and the id is the
        // one asked for.
        val movie = client.getMovieInfo(11)!!
        assertEquals(listOf("Info name", "Data plot", "Drama", "2020", "avi"),
            listOf(movie.name, movie.plot, movie.genre, movie.releaseDate, movie.containerExtension))
        assertEquals(11, movie.id)
        assertEquals(6, movie.categoryId)

        // A body that is not JSON gives null rather than throwing.
        reply("get_vod_info", "not json")
        assertNull(client.getMovieInfo(11))
    }

    @Test
    fun loadsSeriesCategoriesAndSeries() = runBlocking {
        reply("get_series_categories", """[{"category_id":"8","category_name":"Drama","parent_id":2}]""")
        // The series' plot is empty, so description is read, and it is itself JSON holding the
        // plot. trailer feeds youtubeTrailer. The entry with only a stream_id has no series_id and
        // is dropped.
        reply("get_series", """[{"series_id":21,"name":"Town","plot":"","description":"{\"plot\":\"A town\"}",
            "trailer":"yt1","category_id":"8"},{"stream_id":22,"name":"No series id"}]""")

        assertEquals(listOf(Category(8, "Drama", "series", 2, 0)), client.loadSeriesCategories())
        val series = client.loadSeries(8)
        assertEquals(listOf(21), series.map { it.id })
        assertEquals("A town", series[0].plot)
        assertEquals("yt1", series[0].youtubeTrailer)
    }

    @Test
    fun loadSeriesInfoSortsSeasonsAndFillsEpisodeDefaults() = runBlocking {
        // Season keys arrive as "2", "1", "x" and "3". The non-numeric key is dropped, and season
        // 3 is kept with no episodes.
        reply("get_series_info", """{"info":{"name":"Town","plot":"A town"},"episodes":{
            "2":[{"id":201,"title":"Back","info":"{\"plot\":\"Return\",\"movie_image\":\"http://img/201.jpg\"}"}],
            "1":[{"id":101,"episode_num":1,"title":"Start","plot":"First","cover":"http://img/101.jpg","container_extension":"mkv"},
                 {"id":102}],
            "x":[{"id":999}],"3":[]}}""")

        val info = client.loadSeriesInfo(21)!!

        assertEquals(Series(21, "Town", "", "A town", "", "", "", "", "", 0, "", 0, "", "", ""), info.series)
        // Seasons are sorted by number, named "Season n" and counted from their episode lists.
        assertEquals(listOf(Season(1, "Season 1", 2), Season(2, "Season 2", 1), Season(3, "Season 3", 0)), info.seasons)
        assertEquals(Episode(101, 1, 1, "Start", "First", "", "", "mkv", "http://img/101.jpg"), info.episodes[1]!![0])
        // Episode 102 gave only an id, so its number is its position in the list (2), its title is
        // "Episode 2" and its extension is mp4.
        assertEquals(Episode(102, 2, 1, "Episode 2", "", "", "", "mp4", ""), info.episodes[1]!![1])
        // The plot and image of episode 201 come from info, which is a JSON string.
        assertEquals(Episode(201, 1, 2, "Back", "Return", "", "", "mp4", "http://img/201.jpg"), info.episodes[2]!![0])

        // Without an info object, loadSeriesInfo gives null even though episodes is present.
        reply("get_series_info", """{"episodes":{}}""")
        assertNull(client.loadSeriesInfo(21))
    }
}
