/*
 * Returns a copy of the state with its catalog data source replaced.
 */
package com.example.tv

import com.example.data.CatalogDataSource

internal suspend fun withSource(
    state: TvUiState,
    source: CatalogDataSource
): TvUiState = state.copy(catalogSource = source)
