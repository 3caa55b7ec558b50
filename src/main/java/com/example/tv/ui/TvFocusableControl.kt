/*
 * A clickable D-pad target: it takes focus, and while focused it draws a gold border and a gold
 * tint over whatever background the caller gives it.
 */
package com.example.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.example.ui.theme.YellowGold

/**
 * Callers pass their own background through modifier, and it comes before this control's tint, so
 * the 22% gold tint draws over it. contentPadding is applied last, so it insets only the content,
 * inside the border.
 */
@Composable
fun TvFocusableControl(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    shape: Shape = RoundedCornerShape(10.dp),
    content: @Composable () -> Unit,
) {
    // Focus state is kept here, not by the caller, and starts as false each time the control
    // enters composition.
    var focused by remember { mutableStateOf(false) }
    // Modifier order matters here. clip comes first, so the clickable ripple stays inside the
    // shape. onFocusChanged sits before clickable, so it sees the focus target that clickable
    // adds.
    Box(
        modifier = modifier
            .clip(shape)
            .background(if (focused) YellowGold.copy(alpha = 0.22f) else Color.Transparent, shape)
            .border(2.dp, if (focused) YellowGold else Color.Transparent, shape)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(contentPadding),
    ) {
        content()
    }
}
