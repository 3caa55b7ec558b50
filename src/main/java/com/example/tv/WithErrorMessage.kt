/*
 * Returns a copy of the state with its error message replaced.
 */
package com.example.tv

internal suspend fun withErrorMessage(
    state: TvUiState,
    message: String
): TvUiState = state.copy(errorMessage = message)
