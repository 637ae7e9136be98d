/*
 * A stream's programmes, with current and next each possibly null.
 */
package com.norvanex.player.data

data class EPGUpdate(
    val streamId: Int,
    val currentProgram: EPGProgram?,
    val nextProgram: EPGProgram?,
    val programs: List<EPGProgram>
)
