/*
 * One season of a show: its number, its episode count and, once loaded, its episode titles.
 */
package com.example.model

data class SeasonInfo(
    val seasonNumber: Int,
    val episodeCount: Int,
    val episodeTitles: List<String> = emptyList()
)
