/*
 * A rounded pill with an optional icon and one line of text. The browse screens call it with
 * text/primary, the player with label/emphasized/isFocused; label defaults to text and emphasized
 * to primary, so both forms land on the same button. Focused (or isFocused) pills turn white with
 * dark text, emphasized ones are gold, the rest dark grey with white text.
 */
package com.example.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.ui.theme.ButtonBg
import com.example.ui.theme.PitchBlack
import com.example.ui.theme.PureWhite
import com.example.ui.theme.YellowGold

@Composable
fun TvActionPillButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    text: String = "",
    label: String = text,
    icon: ImageVector? = null,
    primary: Boolean = false,
    emphasized: Boolean = primary,
    isFocused: Boolean = false,
) {
    var focused by remember { mutableStateOf(false) }
    val lit = focused || isFocused
    val shape = RoundedCornerShape(999.dp)
    val contentColor = if (lit || emphasized) PitchBlack else PureWhite
    TvFocusableControl(
        onClick = onClick,
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .background(if (lit) PureWhite else if (emphasized) YellowGold else ButtonBg, shape),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 10.dp),
        shape = shape,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (icon != null) {
                Icon(imageVector = icon, contentDescription = null, tint = contentColor, modifier = Modifier.size(18.dp))
            }
            Text(
                text = label,
                style = MaterialTheme.typography.labelLarge,
                color = contentColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
