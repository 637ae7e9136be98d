/*
 * One guide programme; start and end are strings in mixed formats.
 */
package com.norvanex.player.data

data class EPGProgram(
    val id: Int,
    val title: String,
    val description: String,
    val start: String,
    val end: String,
    val category: String
)
