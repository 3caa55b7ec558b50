/*
 * Saves a successful fetch's bundle to the model's catalog cache; any non-Success result throws
 * ClassCastException.
 */
package com.example.tv

import com.example.data.TmdbFetchResult

internal suspend fun saveRefreshedCatalog(model: TvViewModel, tmdbResult: TmdbFetchResult) {
    val tmdb = tmdbResult as TmdbFetchResult.Success
    model.catalogCacheStore.save(tmdb.bundle)
}
