/*
 * The five navigation tabs; HOME is TvEffectiveState's default selection.
 */
package com.example.tv

enum class TvNavTab { HOME, MOVIES, TV_SHOWS, MY_LIST, SEARCH }
