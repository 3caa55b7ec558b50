/*
 * Bundles a stream URL with its referer and user-agent strings.
 */
package com.example.tv.ui

data class ResolvedDirectStream(
    val url: String,
    val referer: String,
    val userAgent: String,
)
