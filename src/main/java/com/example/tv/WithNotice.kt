/*
 * Returns a copy of the state with its notice text replaced.
 */
package com.example.tv

internal suspend fun withNotice(
    state: TvUiState,
    notice: String
): TvUiState = state.copy(notice = notice)
