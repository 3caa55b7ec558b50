/*
 * Returns a copy of the state with the given toast message.
 */
package com.example.tv

internal suspend fun withToastMessage(
    state: TvUiState,
    message: String
): TvUiState = state.copy(toastMessage = message)
