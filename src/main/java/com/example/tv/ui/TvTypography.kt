/*
 * The player's value labels (time left, zap hint) read this style from MaterialTheme.typography.
 */
package com.example.tv.ui

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val Typography.labelValue: TextStyle
    get() = labelLarge.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
