/*
 * Returns a copy of the state with its status notice replaced.
 */
package com.example.tv

internal suspend fun withNotice(
    state: TvUiState,
    notice: String
): TvUiState = state.copy(statusNotice = notice)
