/*
 * Keeps the watchlist as one string set in a preferences DataStore, publishes it as a Flow, and
 * adds or removes single ids inside an atomic edit.
 */
package com.example.tv

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Keeps the ids of media saved to the TV watchlist in a local preferences DataStore. */
class TvWatchlistStore(context: Context) {
    private val appContext = context.applicationContext
    private val watchlistKey = stringSetPreferencesKey("saved_media_ids")

    /**
     * Emits the stored set after each change; a missing key reads as an empty set, so collectors
     * never get null.
     */
    val watchlistIds: Flow<Set<String>> = appContext.tvWatchlistDataStore.data.map { prefs ->
        prefs[watchlistKey] ?: emptySet()
    }

    /** Adds the id if absent, removes it otherwise; returns true when it was added. */
    suspend fun toggle(mediaId: String): Boolean {
        var addedNow = false
        // Reading and writing inside one edit transaction keeps concurrent toggles consistent;
        // toggling "a" on {"a","b"} stores {"b"} and returns false.
        appContext.tvWatchlistDataStore.edit { prefs ->
            val current = prefs[watchlistKey] ?: emptySet()
            if (current.contains(mediaId)) {
                prefs[watchlistKey] = current - mediaId
                addedNow = false
            } else {
                prefs[watchlistKey] = current + mediaId
                addedNow = true
            }
        }
        return addedNow
    }
}
