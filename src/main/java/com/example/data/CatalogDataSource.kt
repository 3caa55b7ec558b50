/*
 * Where the catalog on screen came from: the built-in preview list or a live source.
 */
package com.example.data

enum class CatalogDataSource {
    PREVIEW_FALLBACK,
    LIVE_SUPABASE
}
