/*
 * Talks to an IPTV server's player_api.php and xmltv.php endpoints over HTTP and turns their JSON
 * or XMLTV replies into Category, IPTVChannel, Movie, Series, SeriesInfo and EPG objects, and it
 * also builds direct stream URLs. initialize must run first, because every URL is assembled at
 * call time from serverUrl, username and password. Live categories, channels, a loading flag and
 * an error message are kept in holders exposed as um1 properties. Channel lists are cached per
 * category for five minutes and XMLTV guide data for four hours. Guide lookups go to get_epg_bulk,
 * which is probed once per initialize and remembered as supported or not, or to per-stream
 * get_short_epg and get_simple_data_table requests, or to the XMLTV cache. The direct and XMLTV
 * paths finish by picking the program that covers the current time and the one after it.
 */
package com.norvanex.player.data

import java.util.ArrayList
import java.util.Calendar
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject
import unnamed.d71
import unnamed.fa1
import unnamed.gl0
import unnamed.hn1
import unnamed.m51
import unnamed.n51
import unnamed.nn1
import unnamed.pw0
import unnamed.qv0
import unnamed.t10
import unnamed.um1
import unnamed.ww
import unnamed.xh
import unnamed.xx
import unnamed.ze

/**
 * Credentials, the XMLTV cache and the bulk flags are plain vars that any calling coroutine reads
 * and writes. Only channel map updates are synchronized, and channel timestamps use a
 * ConcurrentHashMap.
 */
class XtreamClient(
    private val scope: ww = d71.O0(t10.l1.plus(qv0.O0()))
) {
    /**
     * The single HTTP client built in init; every request in the class is passed to it.
     */
    private val client: n51
    /**
     * Set by initialize and empty until then, so a URL built earlier starts with a bare path such
     * as "/player_api.php".
     */
    private var serverUrl: String = ""
    private var username: String = ""
    private var password: String = ""
    
    /**
     * Live categories from the latest successful loadCategories; movie and series category loads
     * never write here.
     */
    private val _categories = gl0.O0(emptyList<Category>())
    val categories: um1 = fa1(_categories)
    
    /**
     * Maps a requested category id to its channel list. loadChannels replaces an entry whole, and
     * clear empties the map.
     */
    private val _channels = gl0.O0(emptyMap<Int, List<IPTVChannel>>())
    val channels: um1 = fa1(_channels)
    
    /**
     * XMLTV programmes keyed by the programme channel attribute, each list in document order, with
     * start and end stored as seconds-since-epoch text. loadXmltvEpg replaces it whole, and
     * neither clear nor initialize empties it.
     */
    private var xmltvCache = emptyMap<String, List<EPGProgram>>()
    /**
     * Wall-clock time of the last XMLTV parse; the initial 0 makes the first freshness check fail.
     */
    private var xmltvLastLoaded = 0L
    /**
     * 4 * 60 * 60 * 1000 = 14,400,000 ms, which is four hours.
     */
    private val XMLTV_CACHE_DURATION = 4 * 60 * 60 * 1000L
    
    // Whether the server was already probed for get_epg_bulk and whether it supports it
    private var bulkEpgSupported = true
    /**
     * initialize resets both flags, so each new server is probed again on its first getEPGBulk
     * call.
     */
    private var bulkEpgChecked = false
    
    /**
     * Receives true at the start of loadCategories and loadChannels and false in their finally
     * blocks.
     */
    private val _isLoading = gl0.O0(false)
    val isLoading: um1 = fa1(_isLoading)
    
    /**
     * Holds the message of the last exception in loadCategories or loadChannels and is set to null
     * when either starts. The other loaders report failure only through their return value.
     */
    private val _error = gl0.O0(null as String?)
    val error: um1 = fa1(_error)
    
    /**
     * Millis of the last successful network load per category. A missing entry reads as 0, so the
     * computed age is huge and the next call fetches again.
     */
    private val channelCacheTimestamps = ConcurrentHashMap<Int, Long>()
    /**
     * 5 * 60 * 1000 = 300,000 ms.
     */
    private val CHANNEL_CACHE_EXPIRY_MS = 5 * 60 * 1000L
    
    init {
        // One builder is given 15 through m.O0 and 30 through m.l1 and then handed to n51; the
        // resulting client is shared by every request below.
        val m = m51()
        m.O0(15L)
        m.l1(30L)
        client = n51(m)
    }
    
    /**
     * Only stores settings and makes no request. Cached categories, channels and XMLTV data stay
     * until clear or the next load replaces them.
     */
    fun initialize(server: String, user: String, pass: String) {
        serverUrl = hn1.bp(server, '/')
        if (!hn1.bf(serverUrl, "http", false)) {
            serverUrl = "http://$serverUrl"
        }
        username = user
        password = pass
        bulkEpgChecked = false
        bulkEpgSupported = true
    }
    
    /**
     * Drops category and channel data, channel timestamps and the error. Credentials, the XMLTV
     * cache and the bulk-EPG flags are left as they are.
     */
    fun clear() {
        _categories.I1I(null, emptyList())
        _channels.I1I(null, emptyMap())
        channelCacheTimestamps.clear()
        _error.l1l(null)
    }
    
    /**
     * Fetches get_live_categories, publishes the result to _categories and returns it. On any
     * failure, including a non-success reply or unparsable JSON, it stores the message in _error
     * and returns an empty list, and _categories stays unchanged.
     */
    suspend fun loadCategories(): List<Category> {
        return xx.l(t10.l1) {
            _isLoading.I1I(null, true)
            _error.l1l(null)
            try {
                val url = "$serverUrl/player_api.php?username=$username&password=$password&action=get_live_categories"
                val req = pw0()
                req.iI1(url)
                req.OO0()
                val httpRequest = req.l1l()
                val response = client.O0(httpRequest).O0O()
                
                // The body is read before the status check. A missing body is treated as "[]",
                // which parses to an empty list.
                val body = response.I1I?.oO0() ?: "[]"
                // A non-success reply is turned into an exception, so the single catch below
                // handles it like a network or parse error, with response.Il in the message.
                if (!response.lIlI()) {
                    throw Exception("Server returned ${response.Il}")
                }
                
                val array = JSONArray(body)
                // Elements are visited in server order; the size argument comes from the same
                // 0-until-length range.
                val parsed = ArrayList<Category>(xh.p(qv0.x(0, array.length())))
                for (idx in qv0.x(0, array.length())) {
                    val obj = array.getJSONObject(idx)
                    // category_id is read as text, so numeric and quoted ids both reach nn1.aa.
                    // Text it cannot turn into an Int becomes 0, and the filter below drops that
                    // row.
                    val id = nn1.aa(obj.optString("category_id", "0")) ?: 0
                    val name = obj.optString("category_name", "Unknown")
                    val parentId = obj.optInt("parent_id", 0)
                    // idx is the position in the server array before filtering, so the index
                    // sequence can have gaps: if element 1 has id 0, the kept categories carry 0
                    // and 2.
                    parsed.add(Category(id, name, "live", parentId, idx))
                }
                
                // Drops ids of 0 or below, which includes every row whose id could not be parsed.
                val categories = parsed.filter { it.id > 0 }
                
                _categories.I1I(null, categories)
                categories
            } catch (e: Exception) {
                _error.l1l(e.message)
                emptyList()
            } finally {
                // Because this is in finally, the flag receives false on success, failure and
                // cancellation alike.
                _isLoading.I1I(null, false)
            }
        }
    }
    
    /**
     * Serves a category from memory when it was loaded less than five minutes ago, without
     * touching _isLoading or _error; otherwise it fetches get_live_streams for that category.
     * Example: a list loaded at T is returned from cache at T + 299,999 ms and fetched again at T
     * + 300,000 ms. A failed fetch returns an empty list but keeps any older cached entry and its
     * timestamp.
     */
    suspend fun loadChannels(categoryId: Int): List<IPTVChannel> {
        val cached = _channels.value[categoryId]
        val lastCacheTime = channelCacheTimestamps[categoryId] ?: 0L
        val cacheAge = System.currentTimeMillis() - lastCacheTime
        
        // Both conditions must hold. A list whose timestamp is missing reads as age "now minus 0"
        // and forces a fetch.
        if (cached != null && cacheAge < CHANNEL_CACHE_EXPIRY_MS) {
            return cached
        }
        
        return xx.l(t10.l1) {
            _isLoading.I1I(null, true)
            _error.l1l(null)
            try {
                val url = "$serverUrl/player_api.php?username=$username&password=$password&action=get_live_streams&category_id=$categoryId"
                val req = pw0()
                req.iI1(url)
                req.OO0()
                val httpRequest = req.l1l()
                val response = client.O0(httpRequest).O0O()
                
                val body = response.I1I?.oO0() ?: "[]"
                
                if (!response.lIlI()) {
                    throw Exception("Server returned ${response.Il}")
                }
                
                val array = JSONArray(body)
                val parsed = ArrayList<IPTVChannel>(xh.p(qv0.x(0, array.length())))
                for (n in qv0.x(0, array.length())) {
                    val obj = array.getJSONObject(n)
                    val id = obj.optInt("stream_id", 0)
                    val name = obj.optString("name", "Unknown")
                    // The icon text is passed through hn1.bo before it is stored.
                    val icon = hn1.bo(obj.optString("stream_icon", "")).toString()
                    // When category_id cannot be parsed, the requested category is used. Either
                    // way, the list is stored under the requested categoryId.
                    val catId = nn1.aa(obj.optString("category_id", "0")) ?: categoryId
                    val epgChannelId = obj.optString("epg_channel_id", "")
                    // is_active defaults to 1, so channels without the field count as active; any
                    // other number marks a channel inactive.
                    val isActive = obj.optInt("is_active", 1) == 1
                    parsed.add(IPTVChannel(id, name, icon, catId, epgChannelId, isActive))
                }
                
                // Channels whose stream_id is 0 or below, including those without the field, are
                // discarded.
                val channels = parsed.filter { it.id > 0 }
                
                // Copy, update and republish happen under one lock. This way two loadChannels
                // calls that finish together for different categories cannot each publish a map
                // that lacks the other's entry.
                synchronized(_channels) {
                    val currentMap = _channels.value.toMutableMap()
                    currentMap[categoryId] = channels
                    _channels.I1I(null, currentMap)
                }
                // The timestamp is set only after the list is published, so a failed load never
                // refreshes the cache age.
                channelCacheTimestamps[categoryId] = System.currentTimeMillis()
                
                channels
            } catch (e: Exception) {
                _error.l1l(e.message)
                emptyList()
            } finally {
                _isLoading.I1I(null, false)
            }
        }
    }
    
    
    /**
     * Downloads xmltv.php and replaces xmltvCache with the parsed programmes, unless a non-empty
     * cache is less than four hours old. It returns false on a non-success reply, a missing body
     * or an exception, and keeps the old cache in those cases. It returns true after any parse,
     * even one that produced nothing, because parseXmltvStreaming swallows its own errors.
     */
    suspend fun loadXmltvEpg(): Boolean {
        return xx.l(t10.l1) {
            try {
                // An empty cache never counts as fresh, so a load that parsed nothing is retried
                // on the next call.
                if (xmltvCache.isNotEmpty() && System.currentTimeMillis() - xmltvLastLoaded < XMLTV_CACHE_DURATION) {
                    return@l true
                }
                
                val url = "$serverUrl/xmltv.php?username=$username&password=$password"
                
                val req = pw0()
                req.iI1(url)
                req.OO0()
                val httpRequest = req.l1l()
                val response = client.O0(httpRequest).O0O()
                
                if (!response.lIlI()) {
                    // The response is closed here because its body is not consumed on this path.
                    response.close()
                    return@l false
                }
                
                val body = response.I1I ?: return@l false
                
                // The body is handed to the pull parser as a stream, and the parser closes that
                // stream when done.
                xmltvCache = body.l1l1().s5().parseXmltvStreaming()
                
                // The timestamp is set after the parse, so the four-hour window starts when the
                // data became available.
                xmltvLastLoaded = System.currentTimeMillis()
                true
            } catch (e: Exception) {
                false
            }
        }
    }
    
    /**
     * Pull-parses XMLTV and groups programme elements by their channel attribute. A programme is
     * kept only if it has channel, start and stop attributes, a non-empty title and two times that
     * parse. Any exception stops parsing and returns what was collected so far, and the stream is
     * closed in every case.
     */
    private fun java.io.InputStream.parseXmltvStreaming(): Map<String, List<EPGProgram>> {
        val result = mutableMapOf<String, MutableList<EPGProgram>>()
        // Counts only stored programmes, so within one parse the ids run 0, 1, 2… across all
        // channels in document order.
        var currentProgramId = 0
        
        try {
            val factory = org.xmlpull.v1.XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = false
            val parser = factory.newPullParser()
            // The parser is told to read the input as UTF-8.
            parser.setInput(this, "UTF-8")
            
            var eventType = parser.eventType
            var currentChannelId: String? = null
            var currentStart: String? = null
            var currentStop: String? = null
            var currentTitle: String? = null
            var currentDesc: String? = null
            var insideProgramme = false
            // Names the element whose text is being collected. It is set only inside a programme
            // and cleared at the end tag of title or desc, so text from other child elements is
            // ignored.
            var currentTag: String? = null
            
            while (eventType != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    org.xmlpull.v1.XmlPullParser.START_TAG -> {
                        when (parser.name) {
                            "programme" -> {
                                // Starting a programme resets title and desc, so values from an
                                // earlier programme cannot leak in.
                                insideProgramme = true
                                currentChannelId = parser.getAttributeValue(null, "channel")
                                currentStart = parser.getAttributeValue(null, "start")
                                currentStop = parser.getAttributeValue(null, "stop")
                                currentTitle = null
                                currentDesc = null
                            }
                            "title" -> {
                                // A title or desc outside a programme, such as in channel entries,
                                // is not tracked.
                                if (insideProgramme) currentTag = "title"
                            }
                            "desc" -> {
                                if (insideProgramme) currentTag = "desc"
                            }
                        }
                    }
                    org.xmlpull.v1.XmlPullParser.TEXT -> {
                        if (insideProgramme && currentTag != null) {
                            // The text is run through hn1.bo, and a null text becomes empty.
                            val text = parser.text?.let { hn1.bo(it).toString() } ?: ""
                            // Only the first text event is kept for each field; later text in the
                            // same element, or a second title element, is ignored.
                            when (currentTag) {
                                "title" -> if (currentTitle == null) currentTitle = text
                                "desc" -> if (currentDesc == null) currentDesc = text
                            }
                        }
                    }
                    org.xmlpull.v1.XmlPullParser.END_TAG -> {
                        when (parser.name) {
                            "title", "desc" -> {
                                // Clearing the tag here stops later text that is still inside the
                                // programme from being taken as title or desc.
                                currentTag = null
                            }
                            "programme" -> {
                                // Programmes that lack any of these values, or that have an empty
                                // title, are dropped silently; the state below is reset either
                                // way.
                                if (currentChannelId != null && currentStart != null && 
                                    currentStop != null && !currentTitle.isNullOrEmpty()) {
                                    
                                    val startMillis = parseXmltvTime(currentStart)
                                    val stopMillis = parseXmltvTime(currentStop)
                                    
                                    if (startMillis != null && stopMillis != null) {
                                        // Times are divided by 1000 and stored as text, so
                                        // 5,400,000 ms is stored as "5400". getEPGBulkFromXmltv
                                        // multiplies by 1000 again when it reads them.
                                        val program = EPGProgram(
                                            id = currentProgramId++,
                                            title = decodeXmlEntities(currentTitle),
                                            description = decodeXmlEntities(currentDesc ?: ""),
                                            start = (startMillis / 1000).toString(),
                                            end = (stopMillis / 1000).toString(),
                                            category = ""
                                        )
                                        
                                        // The channel's list is created on first sight, and later
                                        // programmes are appended in document order.
                                        val channelPrograms = result.getOrPut(currentChannelId) { mutableListOf() }
                                        channelPrograms.add(program)
                                    }
                                }
                                insideProgramme = false
                                currentChannelId = null
                                currentStart = null
                                currentStop = null
                                currentTitle = null
                                currentDesc = null
                            }
                        }
                    }
                }
                eventType = parser.next()
            }
        } catch (e: Exception) {
        } finally {
            // Closing in finally releases the response body even when parsing stops early; errors
            // from close are ignored.
            try {
                close()
            } catch (e: Exception) {
            }
        }
        
        return result
    }
    
    /**
     * Each hn1.ba call receives the text from the call nested inside it, plus an entity and its
     * character. The pairs are therefore applied innermost first: &amp;, then &lt;, &gt;, &quot;,
     * &apos; and &#39;.
     */
    private fun decodeXmlEntities(text: String): String {
        return hn1.ba(
            hn1.ba(
                hn1.ba(
                    hn1.ba(
                        hn1.ba(
                            hn1.ba(text, "&amp;", "&"),
                            "&lt;", "<"
                        ),
                        "&gt;", ">"
                    ),
                    "&quot;", "\""
                ),
                "&apos;", "'"
            ),
            "&#39;", "'"
        )
    }
    
    /**
     * Reads the first 14 characters of the first part returned by hn1.bc (called with " " as the
     * separator argument) as yyyyMMddHHmmss in UTC. An optional second part is then applied as a
     * signed HHMM offset. A first part shorter than 14 characters gives null, and so does any
     * non-numeric field, through the catch.
     */
    private fun parseXmltvTime(timeStr: String): Long? {
        return try {
            val parts = hn1.bc(hn1.bo(timeStr).toString(), arrayOf(" "))
            val dateTimePart = parts[0]
            
            // Characters after the 14th in the first part are never read.
            if (dateTimePart.length < 14) return null
            
            val year = dateTimePart.substring(0, 4).toInt()
            val month = dateTimePart.substring(4, 6).toInt()
            val day = dateTimePart.substring(6, 8).toInt()
            val hour = dateTimePart.substring(8, 10).toInt()
            val minute = dateTimePart.substring(10, 12).toInt()
            val second = dateTimePart.substring(12, 14).toInt()
            
            val calendar = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"))
            // Calendar months count from 0, hence month - 1. Because the calendar is UTC, the
            // fields are taken as UTC before any offset is applied.
            calendar.set(year, month - 1, day, hour, minute, second)
            // The six-field set leaves the milliseconds from getInstance's current time in place,
            // so they are zeroed explicitly.
            calendar.set(Calendar.MILLISECOND, 0)
            
            // Optional "+HHMM" / "-HHMM" offset after the date part
            if (parts.size > 1) {
                val timezoneOffset = parts[1]
                // The sign comes from the hn1.bf check of the offset text against "-". Anything
                // else, including an offset with no sign, counts as positive.
                val offsetSign = if (hn1.bf(timezoneOffset, "-", false)) -1 else 1
                // Every + and - character is removed, leaving only the digits for hours and
                // minutes.
                val cleanOffset = timezoneOffset.replace(Regex("[+-]"), "")
                
                // Offsets with fewer than four remaining characters are ignored, so the time stays
                // as UTC.
                if (cleanOffset.length >= 4) {
                    // Digits that nn1.aa cannot read count as 0.
                    val offsetHours = nn1.aa(cleanOffset.substring(0, 2)) ?: 0
                    val offsetMinutes = nn1.aa(cleanOffset.substring(2, 4)) ?: 0
                    // Worked example: "+0130" gives 1 * (1 * 60 + 30) * 60 * 1000 = 5,400,000 ms,
                    // and subtracting it turns 12:00 local into 10:30 UTC. "-0500" gives
                    // -18,000,000 ms, so subtracting it adds five hours.
                    val totalOffsetMillis = offsetSign * (offsetHours * 60 + offsetMinutes) * 60 * 1000L
                    calendar.setTimeInMillis(calendar.timeInMillis - totalOffsetMillis)
                }
            }
            
            calendar.timeInMillis
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * Tries get_short_epg with limit=24 and calls get_simple_data_table only when that yields no
     * programs. It returns null when both are empty or on any exception. The EPGUpdate holds the
     * stream id, the current and next picks, and all programs sorted by start.
     */
    suspend fun getEPG(streamId: Int, epgChannelId: String? = null): EPGUpdate? {
        return xx.l(t10.l1) {
            try {
                val shortEpgUrl = "$serverUrl/player_api.php?username=$username&password=$password&action=get_short_epg&stream_id=$streamId&limit=24"
                var allEpgData = tryGetEPGFromEndpoint(shortEpgUrl, streamId, epgChannelId, "get_short_epg")
                
                if (allEpgData.isEmpty()) {
                    val simpleDataUrl = "$serverUrl/player_api.php?username=$username&password=$password&action=get_simple_data_table&stream_id=$streamId"
                    allEpgData = tryGetEPGFromEndpoint(simpleDataUrl, streamId, epgChannelId, "get_simple_data_table")
                }
                
                if (allEpgData.isEmpty()) return@l null
                val nowMillis = System.currentTimeMillis()
                // sortedBy puts programs whose start cannot be parsed, which give null keys,
                // first; the loop below skips them.
                val sortedPrograms = allEpgData.sortedBy { parseEpgTimestamp(it.start) }
                var currentProgram: EPGProgram? = null
                var nextProgram: EPGProgram? = null
                var foundCurrent = false
                
                // Worked example: programs start at 100 s, 200 s and 300 s, each ending when the
                // next starts, and now is 250 s. The second program covers now and becomes
                // current, and the third becomes next. With now at 50 s, the loop stops at the
                // first program and sets only next.
                for ((index, program) in sortedPrograms.withIndex()) {
                    val startTime = parseEpgTimestamp(program.start)
                    val endTime = parseEpgTimestamp(program.end)
                    if (startTime == null || endTime == null) continue
                    
                    when {
                        startTime <= nowMillis && nowMillis < endTime -> {
                            currentProgram = program
                            // Next is simply the following sorted entry, even if that entry's own
                            // timestamps could not be parsed.
                            nextProgram = if (index + 1 < sortedPrograms.size) sortedPrograms[index + 1] else null
                            foundCurrent = true
                            break
                        }
                        startTime > nowMillis -> {
                            nextProgram = program
                            break
                        }
                    }
                }
                
                // When nothing covers now, even if a future program was found, current and next
                // are overwritten with the first two entries in the server's original order rather
                // than the sorted order.
                if (!foundCurrent && allEpgData.isNotEmpty()) {
                    currentProgram = allEpgData[0]
                    if (allEpgData.size > 1) {
                        nextProgram = allEpgData[1]
                    }
                }
                
                EPGUpdate(streamId, currentProgram, nextProgram, sortedPrograms)
            } catch (e: Exception) {
                null
            }
        }
    }
    
    /**
     * categoryId takes precedence over streamIds; with neither, the request has no filter. The
     * first call after initialize also settles the support flags. When bulk is unsupported,
     * streams are fetched through EpgFallbackLoader in batches of 10, which needs streamIds, so a
     * category-only call then returns an empty map.
     */
    suspend fun getEPGBulk(categoryId: Int? = null, streamIds: List<Int>? = null): Map<Int, EPGUpdate> {
        return xx.l(t10.l1) {
            // Once a probe has marked bulk as unsupported, every later call skips the network
            // until initialize resets the flags.
            if (bulkEpgChecked && !bulkEpgSupported) {
                return@l with(EpgFallbackLoader(streamIds ?: emptyList(), this@XtreamClient)) { load() }
            }
            try {
                // Example: categoryId 5 with streamIds [1, 2] gives ...&category_id=5&limit=24.
                // categoryId null with streamIds [1, 2] gives ...&stream_ids=1,2&limit=24.
                val url = StringBuilder().apply {
                    append("$serverUrl/player_api.php?username=$username&password=$password&action=get_epg_bulk")
                    if (categoryId != null) {
                        append("&category_id=$categoryId")
                    } else if (!streamIds.isNullOrEmpty()) {
                        append("&stream_ids=" + streamIds.joinToString(","))
                    }
                    append("&limit=24")
                }.toString()
                
                val request = pw0()
                request.iI1(url)
                request.OO0()
                val httpRequest = request.l1l()
                val response = client.O0(httpRequest).O0O()
                // A missing body is treated as "{}", which sends the call to the probe logic after
                // the parsing block.
                val body = response.I1I?.oO0() ?: "{}"
                
                // Only a success reply whose body fails the hn1.aq check and is not literally "{}"
                // is parsed here. Everything else falls through to the probe logic below.
                if (response.lIlI() && !hn1.aq(body) && body != "{}") {
                    val result = LinkedHashMap<Int, EPGUpdate>()
                    val json = JSONObject(body)
                    // A JSON object without epg_listings marks bulk as unsupported on the first
                    // probe. After the probe, the same reply simply yields an empty map.
                    if (!json.has("epg_listings")) {
                        if (!bulkEpgChecked) {
                            bulkEpgChecked = true
                            bulkEpgSupported = false
                            return@l with(EpgFallbackLoader(streamIds ?: emptyList(), this@XtreamClient)) { load() }
                        }
                        return@l emptyMap()
                    }
                    // A reply that has epg_listings settles the probe as supported, so later
                    // failures no longer switch to EpgFallbackLoader.
                    if (!bulkEpgChecked) {
                        bulkEpgChecked = true
                        bulkEpgSupported = true
                    }
                    
                    // If epg_listings is present but is not an object, the result is an empty map
                    // and the supported flag stays set.
                    val listings = json.optJSONObject("epg_listings") ?: return@l emptyMap()
                    for (key in listings.keys()) {
                        // Keys are stream ids as text. Keys nn1.aa cannot read, values that are
                        // not arrays and arrays that give no programs are all skipped, so such
                        // streams have no entry in the result.
                        val streamId = nn1.aa(key) ?: continue
                        val programsArray = listings.optJSONArray(key) ?: continue
                        val programs = parseEPGArray(programsArray)
                        if (programs.isEmpty()) continue
                        
                        val nowMillis = System.currentTimeMillis()
                        val sortedPrograms = programs.sortedBy { parseEpgTimestamp(it.start) }
                        var currentProgram: EPGProgram? = null
                        var nextProgram: EPGProgram? = null
                        var foundCurrent = false
                        
                        // Current and next are chosen by the same rules as in getEPG, including
                        // the fallback to the first two unsorted entries when nothing covers the
                        // current time.
                        for ((index, program) in sortedPrograms.withIndex()) {
                            val startTime = parseEpgTimestamp(program.start)
                            val endTime = parseEpgTimestamp(program.end)
                            if (startTime == null || endTime == null) continue
                            
                            when {
                                startTime <= nowMillis && nowMillis < endTime -> {
                                    currentProgram = program
                                    nextProgram = if (index + 1 < sortedPrograms.size) sortedPrograms[index + 1] else null
                                    foundCurrent = true
                                    break
                                }
                                startTime > nowMillis -> {
                                    nextProgram = program
                                    break
                                }
                            }
                        }
                        
                        if (!foundCurrent && programs.isNotEmpty()) {
                            currentProgram = programs[0]
                            if (programs.size > 1) {
                                nextProgram = programs[1]
                            }
                        }
                        
                        // The LinkedHashMap keeps the order in which the listings keys were
                        // visited.
                        result[streamId] = EPGUpdate(streamId, currentProgram, nextProgram, sortedPrograms)
                    }
                    
                    return@l result
                }
                
                // Reached on a non-success reply or on a body that passes the hn1.aq check or
                // equals "{}". Only the first such reply after initialize can switch modes. A 404
                // or an empty body marks bulk unsupported, while any other failing status ends the
                // probe with bulk still marked supported, so later calls keep trying get_epg_bulk.
                if (!bulkEpgChecked) {
                    bulkEpgChecked = true
                    if (response.Il == 404 || body == "{}" || hn1.aq(body)) {
                        bulkEpgSupported = false
                        return@l with(EpgFallbackLoader(streamIds ?: emptyList(), this@XtreamClient)) { load() }
                    }
                }
                emptyMap()
            } catch (e: Exception) {
                // A network or JSON error during the first probe marks bulk unsupported; after the
                // probe, errors just give an empty map.
                if (!bulkEpgChecked) {
                    bulkEpgChecked = true
                    bulkEpgSupported = false
                    return@l with(EpgFallbackLoader(streamIds ?: emptyList(), this@XtreamClient)) { load() }
                }
                emptyMap()
            }
        }
    }
    
    // Loads the EPG channel by channel when the bulk endpoint is unavailable
    private suspend fun getEPGFallback(streamIds: List<Int>): Map<Int, EPGUpdate> {
        // An empty list returns at once, without entering xx.l.
        if (streamIds.isEmpty()) return emptyMap()
        return xx.l(t10.l1) {
            // getEPG runs once per id, one after another, without an epg channel id. Streams whose
            // lookup returns null are left out, and the result keeps the order of streamIds.
            val result = LinkedHashMap<Int, EPGUpdate>()
            for (streamId in streamIds) {
                val update = getEPG(streamId)
                if (update != null) {
                    result[streamId] = update
                }
            }
            result
        }
    }
    
    /**
     * Builds updates only from xmltvCache, with no network request and no suspension, so it finds
     * data only after loadXmltvEpg has filled the cache. Channels without an epgId or without
     * matching programmes get no entry. Every other channel gets one, because the fallback below
     * always sets current when programmes exist. Results are keyed by channel.id.
     */
    fun getEPGBulkFromXmltv(channels: List<IPTVChannel>): Map<Int, EPGUpdate> {
        val result = LinkedHashMap<Int, EPGUpdate>()
        val nowMillis = System.currentTimeMillis()
        
        for (channel in channels) {
            val epgId = channel.epgId ?: continue
            // Programmes come back sorted by their start text, which matches numeric order only
            // while all values have the same number of digits.
            val programs = getEpgFromXmltvCache(epgId)
            if (programs.isNotEmpty()) {
                var currentProgram: EPGProgram? = null
                var nextProgram: EPGProgram? = null
                
                // Cached start/end values are in seconds
                for ((index, program) in programs.withIndex()) {
                    // A start of "5400" becomes 5,400,000 ms. Unparsable values become 0, so such
                    // a programme can neither cover now nor lie in the future and is passed over.
                    val startMillis = (nn1.ab(program.start) ?: 0L) * 1000
                    val endMillis = (nn1.ab(program.end) ?: 0L) * 1000
                    if (startMillis <= nowMillis && nowMillis < endMillis) {
                        currentProgram = program
                        nextProgram = if (index + 1 < programs.size) programs[index + 1] else null
                        break
                    }
                    if (startMillis > nowMillis) {
                        nextProgram = program
                        break
                    }
                }
                
                // Unlike getEPG, this fallback uses the sorted list. It also replaces a next
                // programme found by the loop when no current one was found.
                if (currentProgram == null && programs.isNotEmpty()) {
                    currentProgram = programs[0]
                    if (programs.size > 1) {
                        nextProgram = programs[1]
                    }
                }
                if (currentProgram != null) {
                    result[channel.id] = EPGUpdate(channel.id, currentProgram, nextProgram, programs)
                }
            }
        }
        return result
    }
    
    /**
     * Turns a start or end value into epoch milliseconds, accepting plain numbers or five text
     * layouts, and returns null for empty or unrecognised text. getEPG and getEPGBulk use it both
     * for sorting and for choosing current and next.
     */
    internal fun parseEpgTimestamp(timestamp: String): Long? {
        if (timestamp.isEmpty()) return null
        
        return try {
            // Numeric values below 10^10 are treated as seconds
            nn1.ab(timestamp)?.let {
                // Worked example: "90" becomes 90,000 ms, while "12345678901" is at least 10^10
                // and is returned unchanged as milliseconds. This return leaves the whole
                // function, so a value nn1.ab reads as a number never reaches the patterns.
                return if (it < 10000000000L) it * 1000 else it
            }
            
            // Order matters because parse(String) accepts trailing characters. If the minutes-only
            // pattern came before the one with seconds, text that has seconds would match it and
            // lose them.
            val formats = listOf(
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd HH:mm",
                "dd-MM-yyyy HH:mm:ss",
                "MM/dd/yyyy HH:mm:ss"
            )
            
            for (format in formats) {
                try {
                    val sdf = java.text.SimpleDateFormat(format, java.util.Locale.US)
                    // The text layouts carry no zone, so they are read in the device's default
                    // time zone, unlike the numeric form.
                    sdf.timeZone = java.util.TimeZone.getDefault()
                    // Strict, so that a day-first text fails the year-first patterns.
                    sdf.isLenient = false
                    // The first pattern that parses wins; a failed parse throws and moves on to
                    // the next pattern.
                    return sdf.parse(timestamp)?.time
                } catch (e: Exception) {
                }
            }
            
            null
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * Returns an empty list on a non-success reply or any exception. A missing body becomes "{}",
     * which parseEPGResponse treats as empty.
     */
    private fun tryGetEPGFromEndpoint(url: String, streamId: Int, epgChannelId: String?, endpointName: String): List<EPGProgram> {
        return try {
            val request = pw0()
            request.iI1(url)
            request.OO0()
            val httpRequest = request.l1l()
            val response = client.O0(httpRequest).O0O()
            val body = response.I1I?.oO0() ?: "{}"
            
            if (!response.lIlI()) {
                return emptyList()
            }
            
            parseEPGResponse(body, streamId, epgChannelId)
        } catch (networkException: Exception) {
            emptyList()
        }
    }
    
    /**
     * Counts channels, not programmes.
     */
    fun getXmltvCacheSize(): Int = xmltvCache.size
    
    /**
     * Stays false after a load that parsed nothing, even though loadXmltvEpg returned true.
     */
    fun isXmltvCacheReady(): Boolean = xmltvCache.isNotEmpty()
    
    /**
     * Looks up the exact key first, then the first key in map order for which hn1.aj with the
     * requested id holds. A null id, or one for which hn1.aq holds, gives an empty list. A sorted
     * copy is built on every call, and the cache keeps document order.
     */
    fun getEpgFromXmltvCache(epgChannelId: String?): List<EPGProgram> {
        if (epgChannelId == null || hn1.aq(epgChannelId)) return emptyList()
        val directMatch = xmltvCache[epgChannelId]
        if (directMatch != null) {
            return directMatch.sortedBy { it.start }
        }
        val caseInsensitiveMatch = xmltvCache.entries.find { hn1.aj(it.key, epgChannelId) }
        if (caseInsensitiveMatch != null) {
            return caseInsensitiveMatch.value.sortedBy { it.start }
        }
        return emptyList()
    }
    
    /**
     * Username and password are placed as path segments, and the id and extension are joined with
     * a dot, so vodId 7 with "mkv" ends in "/7.mkv".
     */
    fun getMovieStreamUrl(vodId: Int, extension: String) = "$serverUrl/movie/$username/$password/$vodId.$extension"
    fun getEpisodeStreamUrl(episodeId: Int, extension: String) = "$serverUrl/series/$username/$password/$episodeId.$extension"
    /**
     * Live URLs differ only in suffix: .ts here and .m3u8 in getHlsStreamUrl.
     */
    fun getStreamUrl(streamId: Int) = "$serverUrl/live/$username/$password/$streamId.ts"
    fun getHlsStreamUrl(streamId: Int) = "$serverUrl/live/$username/$password/$streamId.m3u8"
    
    /**
     * Same parsing as loadCategories with type "movie", but the result is only returned.
     * _categories, _isLoading and _error are left untouched, and any failure gives an empty list.
     */
    suspend fun loadMovieCategories(): List<Category> {
        return xx.l(t10.l1) {
            try {
                val url = "$serverUrl/player_api.php?username=$username&password=$password&action=get_vod_categories"
                
                val req = pw0()
                req.iI1(url)
                req.OO0()
                val httpRequest = req.l1l()
                val response = client.O0(httpRequest).O0O()
                
                val body = response.I1I?.oO0() ?: "[]"
                if (!response.lIlI()) {
                    throw Exception("Server returned ${response.Il}")
                }
                
                val array = JSONArray(body)
                val parsed = ArrayList<Category>(xh.p(qv0.x(0, array.length())))
                for (idx in qv0.x(0, array.length())) {
                    val obj = array.getJSONObject(idx)
                    val id = nn1.aa(obj.optString("category_id", "0")) ?: 0
                    val name = obj.optString("category_name", "Unknown")
                    val parentId = obj.optInt("parent_id", 0)
                    parsed.add(Category(id, name, "movie", parentId, idx))
                }
                
                parsed.filter { it.id > 0 }
            } catch (e: Exception) {
                emptyList()
            }
        }
    }
    
    /**
     * Fetches get_vod_streams for one category. A failure of any kind returns an empty list and
     * records no error.
     */
    suspend fun loadMovies(categoryId: Int): List<Movie> {
        return xx.l(t10.l1) {
            try {
                val url = "$serverUrl/player_api.php?username=$username&password=$password&action=get_vod_streams&category_id=$categoryId"
                
                val request = pw0()
                request.iI1(url)
                request.OO0()
                val httpRequest = request.l1l()
                val response = client.O0(httpRequest).O0O()
                val body = response.I1I?.oO0() ?: "[]"
                
                if (!response.lIlI()) {
                    throw Exception("Server returned ${response.Il}")
                }
                
                val array = JSONArray(body)
                val parsed = ArrayList<Movie>(xh.p(qv0.x(0, array.length())))
                for (n in qv0.x(0, array.length())) {
                    val obj = array.getJSONObject(n)
                    // The plot comes from plot, or from description when hn1.aq holds for plot. A
                    // value for which hn1.bf matches "{" or "[" is parsed as embedded JSON and
                    // replaced by that object's own plot or description.
                    var rawPlot = obj.optString("plot", "")
                    if (hn1.aq(rawPlot)) {
                        rawPlot = obj.optString("description", "")
                    }
                    if (hn1.bf(rawPlot, "{", false) || hn1.bf(rawPlot, "[", false)) {
                        // When JSONObject cannot parse the text, as with an array or malformed
                        // JSON, the plot becomes empty.
                        try {
                            val plotJson = JSONObject(rawPlot)
                            rawPlot = plotJson.optString("plot", "")
                            if (hn1.aq(rawPlot)) {
                                rawPlot = plotJson.optString("description", "")
                            }
                        } catch (e: Exception) {
                            rawPlot = ""
                        }
                    }
                    parsed.add(Movie(
                        id = obj.optInt("stream_id", 0),
                        name = obj.optString("name", "Unknown"),
                        cover = obj.optString("stream_icon", ""),
                        rating = obj.optString("rating", ""),
                        releaseDate = obj.optString("release_date", obj.optString("releaseDate", "")),
                        categoryId = nn1.aa(obj.optString("category_id", "0")) ?: categoryId,
                        containerExtension = obj.optString("container_extension", "mp4"),
                        tmdbId = obj.optInt("tmdb_id", 0),
                        plot = rawPlot,
                        cast = obj.optString("cast", ""),
                        director = obj.optString("director", ""),
                        genre = obj.optString("genre", ""),
                        duration = obj.optString("duration", obj.optString("runtime", "")),
                        backdropPath = obj.optString("backdrop_path", obj.optString("backdrop", "")),
                        country = obj.optString("country", ""),
                        youtubeTrailer = obj.optString("youtube_trailer", "")
                    ))
                }
                
                // Rows whose stream_id is missing or not positive are dropped.
                parsed.filter { it.id > 0 }
            } catch (e: Exception) {
                emptyList()
            }
        }
    }
    
    /**
     * Same as loadMovieCategories with type "series"; nothing is stored.
     */
    suspend fun loadSeriesCategories(): List<Category> {
        return xx.l(t10.l1) {
            try {
                val url = "$serverUrl/player_api.php?username=$username&password=$password&action=get_series_categories"
                
                val req = pw0()
                req.iI1(url)
                req.OO0()
                val httpRequest = req.l1l()
                val response = client.O0(httpRequest).O0O()
                
                val body = response.I1I?.oO0() ?: "[]"
                if (!response.lIlI()) {
                    throw Exception("Server returned ${response.Il}")
                }
                
                val array = JSONArray(body)
                val parsed = ArrayList<Category>(xh.p(qv0.x(0, array.length())))
                for (idx in qv0.x(0, array.length())) {
                    val obj = array.getJSONObject(idx)
                    val id = nn1.aa(obj.optString("category_id", "0")) ?: 0
                    val name = obj.optString("category_name", "Unknown")
                    val parentId = obj.optInt("parent_id", 0)
                    parsed.add(Category(id, name, "series", parentId, idx))
                }
                
                parsed.filter { it.id > 0 }
            } catch (e: Exception) {
                emptyList()
            }
        }
    }
    
    /**
     * Works like loadMovies but reads get_series. It uses series_id as the id and cover as the
     * image, and the trailer falls back from youtube_trailer to trailer.
     */
    suspend fun loadSeries(categoryId: Int): List<Series> {
        return xx.l(t10.l1) {
            try {
                val url = "$serverUrl/player_api.php?username=$username&password=$password&action=get_series&category_id=$categoryId"
                
                val request = pw0()
                request.iI1(url)
                request.OO0()
                val httpRequest = request.l1l()
                val response = client.O0(httpRequest).O0O()
                val body = response.I1I?.oO0() ?: "[]"
                
                if (!response.lIlI()) {
                    throw Exception("Server returned ${response.Il}")
                }
                
                val array = JSONArray(body)
                val parsed = ArrayList<Series>(xh.p(qv0.x(0, array.length())))
                for (n in qv0.x(0, array.length())) {
                    val obj = array.getJSONObject(n)
                    var rawPlotSeries = obj.optString("plot", "")
                    if (hn1.aq(rawPlotSeries)) {
                        rawPlotSeries = obj.optString("description", "")
                    }
                    // Embedded JSON plots are unwrapped by the same rules as in loadMovies.
                    if (hn1.bf(rawPlotSeries, "{", false) || hn1.bf(rawPlotSeries, "[", false)) {
                        try {
                            val plotJson = org.json.JSONObject(rawPlotSeries)
                            rawPlotSeries = plotJson.optString("plot", "")
                            if (hn1.aq(rawPlotSeries)) {
                                rawPlotSeries = plotJson.optString("description", "")
                            }
                        } catch (e: Exception) {
                            rawPlotSeries = ""
                        }
                    }
                    parsed.add(Series(
                        id = obj.optInt("series_id", 0),
                        name = obj.optString("name", "Unknown"),
                        cover = obj.optString("cover", ""),
                        plot = rawPlotSeries,
                        cast = obj.optString("cast", ""),
                        director = obj.optString("director", ""),
                        genre = obj.optString("genre", ""),
                        releaseDate = obj.optString("release_date", obj.optString("releaseDate", "")),
                        rating = obj.optString("rating", ""),
                        categoryId = nn1.aa(obj.optString("category_id", "0")) ?: categoryId,
                        backdropPath = obj.optString("backdrop_path", obj.optString("backdrop", "")),
                        tmdbId = obj.optInt("tmdb_id", 0),
                        country = obj.optString("country", ""),
                        thumbnail = obj.optString("thumbnail", ""),
                        youtubeTrailer = obj.optString("youtube_trailer", obj.optString("trailer", ""))
                    ))
                }
                
                // Series whose series_id is 0 or below are dropped.
                parsed.filter { it.id > 0 }
            } catch (e: Exception) {
                emptyList()
            }
        }
    }
    
    /**
     * Returns null on a non-success reply, a body that is not a JSON object, a missing info object
     * or a network error. Seasons come only from the episodes object, so a series without episodes
     * yields empty seasons and an empty map rather than null.
     */
    suspend fun loadSeriesInfo(seriesId: Int): SeriesInfo? {
        return xx.l(t10.l1) {
            try {
                val url = "$serverUrl/player_api.php?username=$username&password=$password&action=get_series_info&series_id=$seriesId"
                
                val req = pw0()
                req.iI1(url)
                req.OO0()
                val httpRequest = req.l1l()
                val response = client.O0(httpRequest).O0O()
                val body = response.I1I?.oO0() ?: "{}"
                
                if (!response.lIlI()) {
                    throw Exception("Server returned ${response.Il}")
                }
                
                // The inner try separates JSON errors from request errors; both end in null.
                try {
                    val json = org.json.JSONObject(body)
                    
                    // return@l makes the whole xx.l block yield null, not just this try.
                    val infoObj = json.optJSONObject("info") ?: return@l null
                    var rawPlotSi = infoObj.optString("plot", "")
                    if (hn1.aq(rawPlotSi)) {
                        rawPlotSi = infoObj.optString("description", "")
                    }
                    if (hn1.bf(rawPlotSi, "{", false) || hn1.bf(rawPlotSi, "[", false)) {
                        try {
                            val plotJson = org.json.JSONObject(rawPlotSi)
                            rawPlotSi = plotJson.optString("plot", "")
                            if (hn1.aq(rawPlotSi)) {
                                rawPlotSi = plotJson.optString("description", "")
                            }
                        } catch (e: Exception) {
                            rawPlotSi = ""
                        }
                    }
                    
                    // The id comes from the argument, and category_id is read as a number here,
                    // unlike the text parsing in loadSeries.
                    val series = Series(
                        id = seriesId,
                        name = infoObj.optString("name", "Unknown"),
                        cover = infoObj.optString("cover", ""),
                        plot = rawPlotSi,
                        cast = infoObj.optString("cast", ""),
                        director = infoObj.optString("director", ""),
                        genre = infoObj.optString("genre", ""),
                        releaseDate = infoObj.optString("release_date", ""),
                        rating = infoObj.optString("rating", ""),
                        categoryId = infoObj.optInt("category_id", 0),
                        backdropPath = infoObj.optString("backdrop_path", ""),
                        tmdbId = infoObj.optInt("tmdb_id", 0),
                        country = infoObj.optString("country", ""),
                        thumbnail = infoObj.optString("thumbnail", ""),
                        youtubeTrailer = infoObj.optString("youtube_trailer", infoObj.optString("trailer", ""))
                    )
                    
                    val seasons = mutableListOf<Season>()
                    val episodesMap = mutableMapOf<Int, List<Episode>>()
                    
                    val episodesObj = json.optJSONObject("episodes")
                    if (episodesObj != null) {
                        for (seasonKey in episodesObj.keys()) {
                            // Season keys that nn1.aa cannot read are skipped.
                            val seasonNumber = nn1.aa(seasonKey) ?: continue
                            // The array is then read under the number's own text, so a key such as
                            // "01" is looked up as "1".
                            val seasonEpisodesArray = episodesObj.optJSONArray(seasonNumber.toString())
                            if (seasonEpisodesArray != null) {
                                val episodes = mutableListOf<Episode>()
                                for (i in qv0.x(0, seasonEpisodesArray.length())) {
                                    val epObj = seasonEpisodesArray.getJSONObject(i)
                                    
                                    val rawEpPlot = epObj.optString("plot", "")
                                    // optString returns a nested info object as its JSON text,
                                    // which extractPlotFromInfo can parse for a plot.
                                    val rawEpInfo = epObj.optString("info", "")
                                    val epPlot = extractPlotFromInfo(rawEpPlot, rawEpInfo)
                                    
                                    val epImage = extractEpisodeImage(epObj)
                                    // episode_num falls back to the position in the season plus
                                    // one, and the title to "Episode n" with the same number. For
                                    // example, the third element with neither field becomes
                                    // episode 3 titled "Episode 3".
                                    episodes.add(Episode(
                                        id = epObj.optInt("id", 0),
                                        episodeNum = epObj.optInt("episode_num", i + 1),
                                        seasonNum = seasonNumber,
                                        title = epObj.optString("title", "Episode ${i + 1}"),
                                        plot = epPlot,
                                        duration = epObj.optString("duration", ""),
                                        releaseDate = epObj.optString("release_date", ""),
                                        containerExtension = epObj.optString("container_extension", "mp4"),
                                        image = epImage
                                    ))
                                }
                                
                                // episodeCount is the number of elements in the season array,
                                // whatever their ids.
                                seasons.add(Season(
                                    number = seasonNumber,
                                    name = "Season $seasonNumber",
                                    episodeCount = episodes.size
                                ))
                                
                                episodesMap[seasonNumber] = episodes
                            }
                        }
                    }
                    
                    // Seasons are sorted by number, while episodesMap keeps the key order of the
                    // reply.
                    seasons.sortBy { it.number }
                    
                    SeriesInfo(series, seasons, episodesMap)
                } catch (parseException: Exception) {
                    null
                }
            } catch (e: Exception) {
                null
            }
        }
    }
    
    /**
     * Extracts programmes from the many reply shapes the EPG endpoints may use, returning the
     * first non-empty set found, or an empty list when nothing matches or parsing throws. The
     * order of attempts is: a top-level array; for an object, the known container keys in order,
     * where an array is parsed whole and an object is searched for this stream's entry; then the
     * object itself as one programme; then the first top-level array whose first element looks
     * like a programme.
     */
    private fun parseEPGResponse(body: String, streamId: Int, epgChannelId: String? = null): List<EPGProgram> {
        val allPrograms = mutableListOf<EPGProgram>()
        
        try {
            val cleanBody = hn1.bo(body).toString()
            
            // Trivially empty replies are recognised from the hn1.bo result without any JSON
            // parsing.
            if (cleanBody.length == 0 || cleanBody == "{}" || cleanBody == "[]" || 
                cleanBody == "{\"epg_listings\":{}}" || cleanBody == "{\"epg_listings\":[]}") {
                return allPrograms
            }
            
            val epgKeys = arrayOf("epg_listings", "epg", "programs", "listings", "data", "schedule", "guide")
            
            // The body is handled as an array or an object according to the hn1.bf checks for "["
            // and "{"; text matching neither yields nothing.
            if (hn1.bf(cleanBody, "[", false)) {
                val epgArray = JSONArray(cleanBody)
                val programs = parseEPGArray(epgArray)
                allPrograms.addAll(programs)
            } else if (hn1.bf(cleanBody, "{", false)) {
                val json = JSONObject(cleanBody)
                
                // Keys are tried in this order, and the loop stops at the first one that produced
                // programmes. A key whose value is neither an array nor an object contributes
                // nothing.
                for (key in epgKeys) {
                    if (json.has(key)) {
                        val epgData = json.get(key)
                        
                        when (epgData) {
                            is JSONArray -> {
                                val programs = parseEPGArray(epgData)
                                allPrograms.addAll(programs)
                            }
                            is JSONObject -> {
                                // Keys the listings may be stored under for this channel
                                val streamIdVariations = mutableListOf<String>().apply {
                                    add(streamId.toString())
                                    add("stream_${streamId}")
                                    add("channel_${streamId}")
                                    add(hn1.at(streamId.toString()))
                                    
                                    if (epgChannelId != null && !hn1.aq(epgChannelId)) {
                                        // Worked example: stream 42 with epg id "ch1" gives "ch1",
                                        // "42", "stream_42", "channel_42", the hn1.at form of
                                        // "42", "stream_ch1", "channel_ch1", "ch1" and "CH1".
                                        // Putting the epg id first means it is tried before the
                                        // numeric forms.
                                        add(0, epgChannelId)
                                        add("stream_$epgChannelId")
                                        add("channel_$epgChannelId")
                                        add(epgChannelId.lowercase())
                                        add(epgChannelId.uppercase())
                                    }
                                }
                                
                                var found = false
                                // The first name whose value is a non-empty array or a non-empty
                                // object wins; a lone object is taken as one programme.
                                for (variation in streamIdVariations) {
                                    val progs = epgData.optJSONArray(variation)
                                    if (progs != null && progs.length() > 0) {
                                        val parsed = parseEPGArray(progs)
                                        allPrograms.addAll(parsed)
                                        found = true
                                        break
                                    }
                                    val progObj = epgData.optJSONObject(variation)
                                    if (progObj != null && progObj.length() > 0) {
                                        val parsed = parseEPGProgram(progObj)
                                        allPrograms.add(parsed)
                                        found = true
                                        break
                                    }
                                }
                                
                                // Without a named match, the first non-empty array under any key
                                // is used, or else the first object that has a title, whichever
                                // stream it belongs to.
                                if (!found) {
                                    val streamIdKeys = epgData.keys()
                                    for (keyName in streamIdKeys) {
                                        val value = epgData.get(keyName)
                                        
                                        if (value is JSONArray) {
                                            if (value.length() > 0) {
                                                val parsedPrograms = parseEPGArray(value)
                                                allPrograms.addAll(parsedPrograms)
                                                break
                                            }
                                        } else if (value is JSONObject) {
                                            if (value.length() > 0) {
                                                if (value.has("title")) {
                                                    val parsedProgram = parseEPGProgram(value)
                                                    allPrograms.add(parsedProgram)
                                                    break
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        
                        if (allPrograms.isNotEmpty()) break
                    }
                }
                
                // Next resort: the whole reply is treated as a single programme when it has a
                // title-like field.
                if (allPrograms.isEmpty() && (json.has("title") || json.has("name") || json.has("programme_title"))) {
                    val program = parseEPGProgram(json)
                    allPrograms.add(program)
                }
                
                // Last resort: any top-level array whose first element has title, name, start or
                // start_timestamp is parsed in full.
                if (allPrograms.isEmpty()) {
                    val allKeys = json.keys()
                    for (key in allKeys) {
                        val anyValue = json.opt(key)
                        when (anyValue) {
                            is JSONArray -> {
                                if (anyValue.length() > 0) {
                                    val firstItem = anyValue.optJSONObject(0)
                                    if (firstItem != null) {
                                        val hasEpgFields = firstItem.has("title") || firstItem.has("name") || 
                                                          firstItem.has("start") || firstItem.has("start_timestamp")
                                        if (hasEpgFields) {
                                            val parsedPrograms = parseEPGArray(anyValue)
                                            allPrograms.addAll(parsedPrograms)
                                            break
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
        } catch (e: Exception) {}
        
        // An exception keeps the programmes that were collected before it.
        return allPrograms
    }
    
    /**
     * Flattens nested arrays recursively. Elements that are neither objects nor arrays are
     * skipped, and a bad element does not stop the rest.
     */
    private fun parseEPGArray(array: JSONArray): List<EPGProgram> {
        val programs = mutableListOf<EPGProgram>()
        val length = array.length()
        
        for (i in 0 until length) {
            try {
                val item = array.get(i)
                when (item) {
                    is JSONObject -> {
                        val program = parseEPGProgram(item)
                        programs.add(program)
                    }
                    is JSONArray -> {
                        val nestedPrograms = parseEPGArray(item)
                        programs.addAll(nestedPrograms)
                    }
                }
            } catch (e: Exception) {}
        }
        
        return programs
    }
    
    /**
     * Maps one JSON object to EPGProgram by trying alternative field names in a fixed order, where
     * the first non-empty or positive value wins. Title and description may be Base64 and are
     * decoded when they qualify.
     */
    private fun parseEPGProgram(obj: JSONObject): EPGProgram {
        val title = getFirstNonEmpty(obj, "title", "name", "programme_title", "program_title", "epg_title", "show_name", "event_name")
        
        val description = getFirstNonEmpty(obj, "description", "desc", "plot", "summary", "programme_description", "program_description", "epg_description")
        
        val titleDecoded = decodeBase64OrRaw(title)
        val descDecoded = decodeBase64OrRaw(description)
        
        val startTimestamp = getFirstLong(obj, "start_timestamp", "startTimestamp", "start_time", "startTime", "begin_timestamp", "beginTimestamp")
        
        val stopTimestamp = getFirstLong(obj, "stop_timestamp", "stopTimestamp", "end_timestamp", "endTimestamp", "stop_time", "stopTime", "end_time", "endTime")
        
        val startString = getFirstNonEmpty(obj, "start", "begin", "start_date", "startDate", "programme_start", "program_start")
        
        val endString = getFirstNonEmpty(obj, "end", "stop", "finish", "end_date", "endDate", "programme_end", "program_end", "programme_stop", "program_stop")
        
        // A positive numeric timestamp beats the text fields, so start holds either that number as
        // text or a date string, and parseEpgTimestamp accepts both. Example: start_timestamp 5400
        // with start "x" stores "5400".
        val startValue = if (startTimestamp > 0) startTimestamp.toString() else startString
        
        val endValue = if (stopTimestamp > 0) stopTimestamp.toString() else endString
        
        // An empty title becomes "No Program Data", and id is 0 when no id field is positive.
        // Missing times stay empty, which parseEpgTimestamp turns into null.
        return EPGProgram(
            id = getFirstInt(obj, "id", "epg_id", "program_id", "event_id", "programme_id"),
            title = titleDecoded.ifEmpty { "No Program Data" },
            description = descDecoded,
            start = startValue,
            end = endValue,
            category = getFirstNonEmpty(obj, "category", "genre", "category_name", "type")
        )
    }
    
    // Returns the decoded text if the value is printable Base64, otherwise the value unchanged
    private fun decodeBase64OrRaw(value: String): String {
        if (value.isEmpty()) return ""
        
        return try {
            // Whitespace is removed before the check, so Base64 split across lines still
            // qualifies.
            val cleaned = hn1.bo(value).toString().replace(Regex("\\s+"), "")
            val base64Pattern = Pattern.compile("^[A-Za-z0-9+/=]+$")
            // At least four characters from the Base64 alphabet are required, so "abc" always
            // stays raw. Plain words of letters and digits that are four or more characters long
            // also qualify and are decoded on trial.
            if (base64Pattern.matcher(cleaned).matches() && cleaned.length >= 4) {
                // If the text cannot be decoded, the exception goes to the catch, which returns
                // the raw value.
                val decodedBytes = android.util.Base64.decode(cleaned, android.util.Base64.DEFAULT)
                val decodedString = String(decodedBytes, ze.O0)
                // The decoded text is kept only when every character passes the check and none is
                // a replacement for bytes that are not UTF-8; otherwise the raw value is returned.
                if (decodedString.isNotEmpty() && decodedString.all { (it >= ' ' || xx.O0Ol(it)) && it != '\uFFFD' }) {
                    return hn1.bo(decodedString).toString()
                }
            }
            value
        } catch (e: Exception) {
            value
        }
    }
    
    /**
     * Returns the first positive value among the keys. Zero, negative or non-numeric values move
     * on to the next key, and 0 means nothing was found.
     */
    private fun getFirstInt(obj: JSONObject, vararg keys: String): Int {
        for (key in keys) {
            val value = obj.optInt(key, 0)
            if (value > 0) return value
        }
        return 0
    }
    
    /**
     * Each key is tried as a number and then as text read by nn1.ab, so both 5400 and "5400"
     * count; only positive values are accepted.
     */
    private fun getFirstLong(obj: JSONObject, vararg keys: String): Long {
        for (key in keys) {
            val longVal = obj.optLong(key, 0L)
            if (longVal > 0L) return longVal
            val stringVal = obj.optString(key, "")
            nn1.ab(stringVal)?.let { if (it > 0L) return it }
        }
        return 0L
    }
    
    /**
     * Returns the first value whose hn1.bo result is non-empty, returning that result. optString
     * turns missing keys into "", so they are skipped.
     */
    private fun getFirstNonEmpty(obj: JSONObject, vararg keys: String): String {
        for (key in keys) {
            val value = obj.optString(key, "")
            val cleaned = hn1.bo(value)
            if (cleaned.isNotEmpty()) return cleaned.toString()
        }
        return ""
    }
    
    /**
     * Tries movie_image, cover_big, cover and image on the episode, then the same keys inside
     * info, which may be a nested object or JSON text. Returns "" when none is found.
     */
    private fun extractEpisodeImage(epObj: org.json.JSONObject): String {
        val imageFields = listOf("movie_image", "cover_big", "cover", "image")
        for (field in imageFields) {
            val value = epObj.optString(field, "")
            if (!hn1.aq(value)) return value
        }
        val infoValue = epObj.opt("info")
        var infoObj: org.json.JSONObject? = null
        if (infoValue is org.json.JSONObject) {
            infoObj = infoValue
        } else if (infoValue is String && hn1.bf(infoValue, "{", false)) {
            // Info text that cannot be parsed is ignored.
            try { infoObj = org.json.JSONObject(infoValue) } catch (_: Exception) {}
        }
        if (infoObj != null) {
            for (field in imageFields) {
                val value = infoObj.optString(field, "")
                if (!hn1.aq(value)) return value
            }
        }
        return ""
    }

    /**
     * The cases, checked in order: a plot for which hn1.aq and both hn1.bf checks fail is returned
     * as it is. A plot matching "{" that parses yields its plot or description, which may be
     * empty. Otherwise a non-empty info field is used, unwrapped as JSON when it matches "{"
     * (empty if that fails) and returned verbatim otherwise. With no usable info, a plot matching
     * "{" or "[" becomes "", and any other plot is returned unchanged.
     */
    private fun extractPlotFromInfo(rawPlot: String, infoField: String): String {
        if (hn1.aq(rawPlot) || hn1.bf(rawPlot, "{", false) || hn1.bf(rawPlot, "[", false)) {
            if (hn1.bf(rawPlot, "{", false)) {
                try {
                    val plotJson = org.json.JSONObject(rawPlot)
                    var result = plotJson.optString("plot", "")
                    if (hn1.aq(result)) {
                        result = plotJson.optString("description", "")
                    }
                    return result
                } catch (e: Exception) {
                    // fall back to the info field
                }
            }
            if (!hn1.aq(infoField)) {
                if (hn1.bf(infoField, "{", false)) {
                    return try {
                        val plotJson = org.json.JSONObject(infoField)
                        var result = plotJson.optString("plot", "")
                        if (hn1.aq(result)) {
                            result = plotJson.optString("description", "")
                        }
                        result
                    } catch (e: Exception) {
                        ""
                    }
                }
                return infoField
            }
            if (hn1.bf(rawPlot, "{", false) || hn1.bf(rawPlot, "[", false)) {
                return ""
            }
        }
        return rawPlot
    }
    
    /**
     * Fetches get_vod_info and builds a Movie, preferring the info object and falling back to
     * movie_data, each of which defaults to the root object when absent. The status is not
     * checked, so a body that parses as a JSON object always yields a Movie; for example, "{}"
     * gives id movieId, name "Unknown" and extension "mp4". A non-object body or a network error
     * gives null.
     */
    suspend fun getMovieInfo(movieId: Int): Movie? {
        return xx.l(t10.l1) {
            try {
                val url = "$serverUrl/player_api.php?username=$username&password=$password&action=get_vod_info&vod_id=$movieId"
                
                val request = pw0()
                request.iI1(url)
                request.OO0()
                val httpRequest = request.l1l()
                val response = client.O0(httpRequest).O0O()
                val body = response.I1I?.oO0() ?: "{}"
                
                val json = org.json.JSONObject(body)
                val info = json.optJSONObject("info") ?: json
                val movieData = json.optJSONObject("movie_data") ?: json
                
                // The plot is taken from the first of info plot, info description, movie_data plot
                // and movie_data description for which hn1.aq is false, then unwrapped as in
                // loadMovies.
                var rawPlot = info.optString("plot", "")
                if (hn1.aq(rawPlot)) {
                    rawPlot = info.optString("description", "")
                }
                if (hn1.aq(rawPlot)) {
                    rawPlot = movieData.optString("plot", "")
                }
                if (hn1.aq(rawPlot)) {
                    rawPlot = movieData.optString("description", "")
                }
                if (hn1.bf(rawPlot, "{", false) || hn1.bf(rawPlot, "[", false)) {
                    try {
                        val plotJson = org.json.JSONObject(rawPlot)
                        rawPlot = plotJson.optString("plot", "")
                        if (hn1.aq(rawPlot)) {
                            rawPlot = plotJson.optString("description", "")
                        }
                    } catch (e: Exception) {
                        rawPlot = ""
                    }
                }
                // The nested optString calls are evaluated eagerly, so every fallback key is read
                // even when the first exists. The outermost present key wins; for example, name
                // beats title, which beats the movie_data name.
                Movie(
                    id = movieId,
                    name = info.optString("name", info.optString("title", movieData.optString("name", "Unknown"))),
                    cover = info.optString("cover", info.optString("movie_image", movieData.optString("stream_icon", ""))),
                    rating = info.optString("rating", movieData.optString("rating", "")),
                    releaseDate = info.optString("releasedate", info.optString("release_date", movieData.optString("release_date", ""))),
                    categoryId = nn1.aa(movieData.optString("category_id", "0")) ?: 0,
                    containerExtension = movieData.optString("container_extension", "mp4"),
                    tmdbId = info.optInt("tmdb_id", movieData.optInt("tmdb_id", 0)),
                    plot = rawPlot,
                    cast = info.optString("cast", info.optString("actors", movieData.optString("cast", ""))),
                    director = info.optString("director", movieData.optString("director", "")),
                    genre = info.optString("genre", movieData.optString("genre", "")),
                    duration = info.optString("duration", info.optString("runtime", movieData.optString("duration", ""))),
                    backdropPath = info.optString("backdrop_path", info.optString("backdrop", movieData.optString("backdrop_path", ""))),
                    country = info.optString("country", movieData.optString("country", "")),
                    youtubeTrailer = info.optString("youtube_trailer", movieData.optString("youtube_trailer", ""))
                )
            } catch (e: Exception) {
                null
            }
        }
    }

    companion object {
        private const val TAG = "XtreamClient"
    }
}
