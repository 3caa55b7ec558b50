/*
 * Returns a copy of the state with its hidden item ids replaced.
 */
package com.example.tv

internal suspend fun withHiddenIds(
    state: TvUiState,
    ids: Set<String>
): TvUiState = state.copy(hiddenIds = ids)
