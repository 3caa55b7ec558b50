/*
 * Returns a copy of the state with its error message as the toast message.
 */
package com.example.tv

internal suspend fun withErrorMessage(
    state: TvUiState,
    message: String
): TvUiState = state.copy(toastMessage = message)
