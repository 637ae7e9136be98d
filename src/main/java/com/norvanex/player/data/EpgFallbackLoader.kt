/*
 * Loads EPG ten stream ids at a time, awaiting each concurrent batch before the next, and maps the
 * results by stream id.
 */
package com.norvanex.player.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay

/**
 * Fallback EPG loading with concurrency limiting.
 */
internal class EpgFallbackLoader(
    private val streamIds: List<Int>,
    private val client: XtreamClient
) {
    suspend fun CoroutineScope.load(): Map<Int, EPGUpdate> {
        val map = mutableMapOf<Int, EPGUpdate>()
        val batches = streamIds.chunked(10)
        for ((index, batch) in batches.withIndex()) {
            val results = batch.map { id -> async { EpgFallbackDeferred(client, id).fetch() } }.awaitAll()
            // Null results from errors or missing EPG are skipped, and a repeated id keeps its
            // last entry.
            results.filterNotNull().forEach { (id, e) -> map[id] = e }

            // Add small delay between batches
            if (index < batches.size - 1) {
                // 25 ids make three batches and so two pauses, with none after the last.
                delay(100) // 100ms delay between batches
            }
        }
        return map
    }
}
