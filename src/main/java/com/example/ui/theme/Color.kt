/*
 * The dark TV palette.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val PitchBlack = Color(0xFF000000)
val DeepCharcoal = Color(0xFF141414)
val ElevatedCharcoal = Color(0xFF232323)
val ButtonBg = Color(0xFF2B2B2B)
val SubtleBorder = Color(0xFF3A3A3A)
val MutedSilver = Color(0xFFB3B3B3)
val TextGray = Color(0xFF8C8C8C)
val PureWhite = Color(0xFFFFFFFF)
/**
 * YellowGold marks focus and selection: the focus border and 22% tint, the selected rail entry,
 * and the hero's year and genre line.
 */
val YellowGold = Color(0xFFF5C518)
val CrimsonRed = Color(0xFFDC143C)
val PlayerReadyGreen = Color(0xFF4CAF50)
