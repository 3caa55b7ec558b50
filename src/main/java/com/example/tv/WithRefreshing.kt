/*
 * Returns a copy of the state with its refreshing flag set.
 */
package com.example.tv

internal suspend fun withRefreshing(
    state: TvUiState,
    refreshing: Boolean
): TvUiState = state.copy(isRefreshing = refreshing)
