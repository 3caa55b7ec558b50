/*
 * Returns a copy of the state with its loading flag set.
 */
package com.example.tv

internal suspend fun withLoading(
    state: TvUiState,
    loading: Boolean
): TvUiState = state.copy(loading = loading)
