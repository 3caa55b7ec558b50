/*
 * Returns a copy of the state with its offline flag set.
 */
package com.example.tv

internal suspend fun withOffline(
    state: TvUiState,
    offline: Boolean
): TvUiState = state.copy(isOffline = offline)
