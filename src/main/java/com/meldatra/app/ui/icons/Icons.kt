/*
 * Placeholder icons: each is one solid shape in the colour it is given. Those that are a button's
 * only content carry a short word in a colour that reads on the shape.
 */
package com.meldatra.app.ui.icons

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

/**
 * Text is black when the colour's luminance is above 0.5 and white otherwise. The font size is 0.8
 * × size ÷ word length, capped at half the size. At 24dp, the two-character word gives 9.6sp,
 * while the one-character word would give 19.2sp and is capped at 12sp.
 */
@Composable
private fun SolidShape(color: Color, size: Dp, shape: Shape, word: String = "") {
    Box(Modifier.size(size).clip(shape).background(color), contentAlignment = Alignment.Center) {
        if (word.isNotEmpty()) {
            Text(
                word,
                color = if (color.luminance() > 0.5f) Color.Black else Color.White,
                fontSize = (size.value * 0.8f / word.length).coerceAtMost(size.value * 0.5f).sp,
                maxLines = 1
            )
        }
    }
}

/**
 * The logo mark and the bookmark carry no word; each is drawn over or beside other content.
 */
@Composable
fun VChatLogoMark(color: Color, size: Dp) = SolidShape(color, size, RoundedCornerShape(30))

@Composable
fun CameraSolidIcon(color: Color, size: Dp) = SolidShape(color, size, RoundedCornerShape(25), "相册")

@Composable
fun PlusGlyphIcon(color: Color, size: Dp) = SolidShape(color, size, CircleShape, "加")

@Composable
fun BackChevronIcon(tint: Color, size: Dp) = SolidShape(tint, size, CircleShape, "返回")

@Composable
fun BookmarkFilledIcon(tint: Color, size: Dp) = SolidShape(tint, size, RoundedCornerShape(15))

@Composable
fun PaperPlaneSendIcon(tint: Color, size: Dp) = SolidShape(tint, size, CircleShape, "发送")
