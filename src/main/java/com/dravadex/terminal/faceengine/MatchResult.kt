/*
 * A nullable person id with its similarity, as a float and a whole percent.
 */
package com.dravadex.terminal.faceengine

data class MatchResult(
    val personId: String?,
    val similarity: Float,
    val similarityPercent: Int
)
