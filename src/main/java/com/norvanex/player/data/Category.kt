/*
 * One catalogue category; tests give its type as live, movie or series.
 */
package com.norvanex.player.data

data class Category(
    val id: Int,
    val name: String,
    val type: String,
    val parentId: Int,
    val order: Int
)
