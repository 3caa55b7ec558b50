/*
 * Declares preferences DataStores as Context extensions visible within the module, each backed by
 * its own named file.
 */
package com.example.tv

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * The delegate keeps one store per property, so callers share it.
 */
internal val Context.tvWatchlistDataStore: DataStore<Preferences> by preferencesDataStore(name = "globalflix_tv_watchlist")

internal val Context.tvWatchedHistoryDataStore: DataStore<Preferences> by preferencesDataStore(name = "globalflix_tv_watched_history")
