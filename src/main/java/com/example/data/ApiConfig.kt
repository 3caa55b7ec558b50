/*
 * Endpoints and keys of TMDB and Supabase. The defaults are the real hosts with empty keys (not
 * configured); the JVM system properties tmdb.baseUrl, tmdb.apiKey, tmdb.imageBase, supabase.url,
 * supabase.key and supabase.table override them, read on each use.
 */
package com.example.data

object ApiConfig {
    val tmdbBaseUrl: String get() = System.getProperty("tmdb.baseUrl", "https://api.themoviedb.org/3")
    val tmdbApiKey: String get() = System.getProperty("tmdb.apiKey", "")
    val tmdbImageBase: String get() = System.getProperty("tmdb.imageBase", "https://image.tmdb.org/t/p")
    val supabaseUrl: String get() = System.getProperty("supabase.url", "")
    val supabaseKey: String get() = System.getProperty("supabase.key", "")
    val supabaseTable: String get() = System.getProperty("supabase.table", "catalog")
}
