// Stand-in for an Xtream-style IPTV panel server, which can't be had here: serves the
// player_api.php actions and xmltv.php that XtreamClient calls, from a JSON data file
// (stubs/xtream/data.json). For the README's example; not part of the library.
package xtream

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8080
    val data = JSONObject(File(args.getOrNull(1) ?: "stubs/xtream/data.json").readText())
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/", XtreamServer(data)::handle)
    server.start()
    println("Xtream stand-in on http://127.0.0.1:$port (user ${data.getString("username")})")
}

/** One scheduled programme of a channel's guide. */
private class Slot(val channel: String, val index: Int, val title: String, val description: String, val start: Long, val stop: Long)

class XtreamServer(private val data: JSONObject) {

    fun handle(exchange: HttpExchange) {
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
            val (key, value) = it.split("=", limit = 2)
            key to URLDecoder.decode(value, "UTF-8")
        }
        val (status, type, body) = when {
            query["username"] != data.getString("username") || query["password"] != data.getString("password") ->
                Triple(401, "application/json", "{\"user_info\":{\"auth\":0}}")
            exchange.requestURI.path == "/xmltv.php" -> Triple(200, "application/xml", xmltv())
            exchange.requestURI.path == "/player_api.php" ->
                playerApi(query)?.let { Triple(200, "application/json", it.toString()) }
                    ?: Triple(404, "application/json", "{}")
            else -> Triple(404, "text/plain", "")
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun playerApi(query: Map<String, String>): Any? {
        val category = query["category_id"]
        val limit = query["limit"]?.toIntOrNull()
        // A request with no action, or an action not listed here, gets 404 with an empty object in
        // this stub, whereas a real Xtream panel answers player_api.php with no action by
        // returning the account's user_info and server_info.
        return when (query["action"]) {
            "get_live_categories" -> data.getJSONArray("live_categories")
            "get_vod_categories" -> data.getJSONArray("vod_categories")
            "get_series_categories" -> data.getJSONArray("series_categories")
            "get_live_streams" -> inCategory("live_streams", category)
            "get_vod_streams" -> JSONArray(inCategory("vod_streams", category).map { without(it, "info") })
            "get_series" -> JSONArray(inCategory("series", category).map { without(it, "episodes") })
            "get_vod_info" -> find("vod_streams", "stream_id", query["vod_id"])?.let {
                JSONObject().put("info", it.getJSONObject("info")).put("movie_data", without(it, "info"))
            }
            "get_series_info" -> find("series", "series_id", query["series_id"])?.let {
                JSONObject().put("info", without(it, "episodes")).put("episodes", it.getJSONObject("episodes"))
            }
            "get_short_epg" -> streamListings(query["stream_id"], limit ?: Int.MAX_VALUE, fromNow = true)
            "get_simple_data_table" -> streamListings(query["stream_id"], Int.MAX_VALUE, fromNow = false)
            "get_epg_bulk" -> {
                val ids = query["stream_ids"]?.split(",")
                val streams = inCategory("live_streams", category).filter { ids == null || it.optString("stream_id") in ids }
                val listings = JSONObject()
                for (stream in streams) {
                    listings.put(stream.optString("stream_id"), listings(stream, limit ?: Int.MAX_VALUE, fromNow = true))
                }
                JSONObject().put("epg_listings", listings)
            }
            else -> null
        }
    }

    private fun objects(key: String) = data.getJSONArray(key).let { array -> (0 until array.length()).map { array.getJSONObject(it) } }

    private fun inCategory(key: String, category: String?) = objects(key).filter { category == null || it.optString("category_id") == category }

    private fun find(key: String, idKey: String, id: String?) = objects(key).find { it.optString(idKey) == id }

    private fun without(obj: JSONObject, key: String) = JSONObject(obj.toString()).apply { remove(key) }

    private fun streamListings(streamId: String?, limit: Int, fromNow: Boolean) =
        JSONObject().put("epg_listings", find("live_streams", "stream_id", streamId)?.let { listings(it, limit, fromNow) } ?: JSONArray())

    /** A channel's guide as Xtream lists it: Base64 title and description, text and Unix times. */
    private fun listings(stream: JSONObject, limit: Int, fromNow: Boolean): JSONArray {
        val now = System.currentTimeMillis()
        val text = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val base64 = Base64.getEncoder()
        val slots = schedule(stream.optString("epg_channel_id")).filter { !fromNow || it.stop > now }.take(limit)
        return JSONArray(slots.map {
            JSONObject()
                .put("id", (stream.getInt("stream_id") * 100 + it.index).toString())
                .put("epg_id", it.channel)
                .put("channel_id", it.channel)
                .put("title", base64.encodeToString(it.title.toByteArray()))
                .put("description", base64.encodeToString(it.description.toByteArray()))
                .put("start", text.format(Date(it.start)))
                .put("end", text.format(Date(it.stop)))
                .put("start_timestamp", (it.start / 1000).toString())
                .put("stop_timestamp", (it.stop / 1000).toString())
        })
    }

    /** The data's programmes of one channel, back to back from guide_starts_minutes_ago before now. */
    private fun schedule(channel: String): List<Slot> {
        val programmes = data.getJSONObject("programmes").optJSONArray(channel) ?: return emptyList()
        var start = (System.currentTimeMillis() / 60_000 - data.getInt("guide_starts_minutes_ago")) * 60_000
        return (0 until programmes.length()).map { index ->
            val programme = programmes.getJSONObject(index)
            val stop = start + programme.getInt("minutes") * 60_000L
            Slot(channel, index, programme.getString("title"), programme.optString("description"), start, stop).also { start = stop }
        }
    }

    private fun xmltv(): String {
        val time = SimpleDateFormat("yyyyMMddHHmmss +0000", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        val xml = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n")
        for (channel in data.getJSONObject("programmes").keys()) {
            for (slot in schedule(channel)) {
                xml.append("  <programme start=\"${time.format(Date(slot.start))}\" stop=\"${time.format(Date(slot.stop))}\" channel=\"${escape(channel)}\">\n")
                    .append("    <title>${escape(slot.title)}</title>\n")
                    .append("    <desc>${escape(slot.description)}</desc>\n")
                    .append("  </programme>\n")
            }
        }
        return xml.append("</tv>\n").toString()
    }
}
