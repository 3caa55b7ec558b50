/*
 * Returns a copy of the state with its loading-more flag set.
 */
package com.example.tv

internal suspend fun withLoadingMore(
    state: TvUiState,
    loading: Boolean
): TvUiState = state.copy(isLoadingMore = loading)
