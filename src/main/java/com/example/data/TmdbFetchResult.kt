/*
 * Outcome of a live catalog fetch: the bundle, or a readable reason for the failure.
 */
package com.example.data

sealed class TmdbFetchResult {
    data class Success(val bundle: TmdbCatalogBundle) : TmdbFetchResult()
    data class Failure(val reason: String) : TmdbFetchResult()
}
