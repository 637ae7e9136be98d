// Runs each job of XtreamClient once against an Xtream-style server and prints what comes back.
// Usage: XtreamExample <server url> <user> <password>
package example

import com.norvanex.player.data.EPGUpdate
import com.norvanex.player.data.EpgBulkStartComparator
import com.norvanex.player.data.EpgStartComparator
import com.norvanex.player.data.EpgXmltvStartComparator
import com.norvanex.player.data.SeasonNumberComparator
import com.norvanex.player.data.XtreamClient
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * Builds the current and next titles of a guide, using "-" for a null update or for a missing
 * programme.
 */
private fun nowNext(update: EPGUpdate?) =
    "now: ${update?.currentProgram?.title ?: "-"}, next: ${update?.nextProgram?.title ?: "-"}"

/**
 * Takes three arguments: server URL, user and password. runBlocking lets main run the suspending
 * client calls one after another.
 */
fun main(args: Array<String>): Unit = runBlocking {
    val client = XtreamClient()
    // initialize must run before any load or URL call, because it sets the server and credentials
    // that all of them use.
    client.initialize(args[0], args[1], args[2])

    // loadCategories returns the list and also publishes it to the categories flow. On failure it
    // does not throw: it returns an empty list and sets error, so an empty result ends the run
    // here.
    val categories = client.loadCategories()
    println("Live categories: ${categories.map { "${it.id} ${it.name}" }}")
    println("categories flow: ${client.categories.value}")
    if (categories.isEmpty()) {
        println("error: ${client.error.value}")
        exitProcess(1)
    }

    val category = categories.first()
    val channels = client.loadChannels(category.id)
    println("\nChannels of ${category.name}:")
    for (channel in channels) {
        // Both URLs are built locally without a request. They are /live/ paths ending in .ts and
        // in .m3u8.
        println("  ${channel.id} ${channel.name} (${channel.epgId}) ${client.getStreamUrl(channel.id)} ${client.getHlsStreamUrl(channel.id)}")
    }

    val channel = channels.first()
    // getEPG asks get_short_epg first. Only when that is empty does it try the simple data table
    // keyed by the channel's epgId, and it can give null.
    val epg = client.getEPG(channel.id, channel.epgId)
    println("\ngetEPG ${channel.name}: ${nowNext(epg)}")

    // If the bulk action answers 404, the client fetches one short guide per stream, and it keeps
    // doing so on later calls.
    val bulk = client.getEPGBulk(category.id, channels.map { it.id })
    println("getEPGBulk ${category.name}:")
    bulk.forEach { (id, update) -> println("  $id ${nowNext(update)}") }

    // loadXmltvEpg downloads xmltv.php into a cache keyed by channel id. The cache reads that
    // follow only find data after it has returned true.
    println("\nloadXmltvEpg: ${client.loadXmltvEpg()}, channels: ${client.getXmltvCacheSize()}, ready: ${client.isXmltvCacheReady()}")
    val xmltvPrograms = client.getEpgFromXmltvCache(channel.epgId)
    println("XMLTV ${channel.epgId}: ${xmltvPrograms.map { it.title }}")
    // Channels whose epgId is null get no entry in the result.
    client.getEPGBulkFromXmltv(channels).forEach { (id, update) -> println("  $id ${nowNext(update)}") }

    println("\nSorted by EpgStartComparator: ${epg?.programs?.sortedWith(EpgStartComparator(client))?.map { it.title }}")
    println("Sorted by EpgBulkStartComparator: ${bulk[channel.id]?.programs?.sortedWith(EpgBulkStartComparator(client))?.map { it.title }}")
    // The list is reversed first, so the comparator has an order to undo.
    println("Sorted by EpgXmltvStartComparator: ${xmltvPrograms.reversed().sortedWith(EpgXmltvStartComparator()).map { it.title }}")

    val movieCategory = client.loadMovieCategories().first()
    val movies = client.loadMovies(movieCategory.id)
    println("\nFilms in ${movieCategory.name}: ${movies.map { "${it.id} ${it.name}" }}")
    val movie = client.getMovieInfo(movies.first().id)
    println("getMovieInfo: ${movie?.name}, ${movie?.genre}, ${movie?.duration}: ${movie?.plot}")
    // The film URL ends in the film's container extension, which is mp4 when the listing gives
    // none.
    println("  ${client.getMovieStreamUrl(movies.first().id, movies.first().containerExtension)}")

    val seriesCategory = client.loadSeriesCategories().first()
    val series = client.loadSeries(seriesCategory.id)
    println("\nSeries in ${seriesCategory.name}: ${series.map { "${it.id} ${it.name}" }}")
    val info = client.loadSeriesInfo(series.first().id)
    println("loadSeriesInfo: ${info?.series?.name}: ${info?.series?.plot}")
    for (season in info?.seasons.orEmpty()) {
        println("  ${season.name} (${season.episodeCount} episodes)")
        // Episodes are keyed by season number, so a season with no episodes prints nothing here.
        for (episode in info?.episodes?.get(season.number).orEmpty()) {
            println("    ${episode.episodeNum}. ${episode.title}: ${episode.plot} ${client.getEpisodeStreamUrl(episode.id, episode.containerExtension)}")
        }
    }
    println("Sorted by SeasonNumberComparator: ${info?.seasons?.reversed()?.sortedWith(SeasonNumberComparator())?.map { it.name }}")

    // clear empties the categories and channels flows and the channel cache, so a later
    // loadChannels asks the server again.
    client.clear()
    println("\nclear(): categories ${client.categories.value}, channels ${client.channels.value}")
    exitProcess(0)
}
