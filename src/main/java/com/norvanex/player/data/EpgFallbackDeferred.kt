package com.norvanex.player.data

/**
 * Fetch a single EPG entry with error handling.
 */
internal class EpgFallbackDeferred(
    private val client: XtreamClient,
    private val streamId: Int
) {
    suspend fun fetch(): Pair<Int, EPGUpdate>? {
        return try {
            val epg = client.getEPG(streamId)
            // A null EPG and any thrown exception both yield null, so one failing stream never
            // fails its whole batch in awaitAll.
            if (epg != null) streamId to epg else null
        } catch (e: Exception) {
            null
        }
    }
}
