/*
 * Blocking GET returning the body of a 200 reply. Fails with IOException "HTTP <code>" for any
 * other status and "Network error: ..." when the host cannot be reached.
 */
package com.example.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

internal fun httpGet(url: String, headers: Map<String, String> = emptyMap()): String {
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.connectTimeout = 10_000
    conn.readTimeout = 15_000
    headers.forEach { (name, value) -> conn.setRequestProperty(name, value) }
    try {
        val code = try {
            conn.responseCode
        } catch (e: IOException) {
            throw IOException("Network error: ${e.message ?: e.javaClass.simpleName}", e)
        }
        if (code != 200) throw IOException("HTTP $code")
        return conn.inputStream.bufferedReader().use { it.readText() }
    } finally {
        conn.disconnect()
    }
}
