/*
 * Keeps the last live catalog bundle as JSON in a file of the app, so the next start can show it
 * before the network answers. An unreadable or missing file loads as null.
 */
package com.example.data

import android.content.Context
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

class CatalogCacheStore(context: Context) {
    private val file = File(context.applicationContext.filesDir, "catalog_cache.json")
    private val adapter: JsonAdapter<TmdbCatalogBundle> by lazy {
        Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build().adapter(TmdbCatalogBundle::class.java)
    }

    suspend fun load(): TmdbCatalogBundle? = withContext(Dispatchers.IO) {
        runCatching { adapter.fromJson(file.readText()) }.getOrNull()
    }

    suspend fun save(bundle: TmdbCatalogBundle) = withContext(Dispatchers.IO) {
        file.writeText(adapter.toJson(bundle))
    }
}
