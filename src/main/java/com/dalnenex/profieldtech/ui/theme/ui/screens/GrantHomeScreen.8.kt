package com.dalnenex.profieldtech.ui.theme.ui.screens

import android.graphics.BlurMaskFilter
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun SmallActionButton(
    text: String,
    enabled: Boolean,
    bg: Color,
    fg: Color,
    onClick: () -> Unit
) {
    val shape: Shape = RoundedCornerShape(14.dp)

    Button(
        onClick = onClick,
        modifier = Modifier.height(32.dp),
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = bg,

            disabledContainerColor = bg.copy(alpha = 0.35f)
        ),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp)
    ) {
        Text(
            text = text,
            color = fg,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}



/* ----------------------------------------------------------
 *  SHIMMER
 * ---------------------------------------------------------- */

fun Modifier.shimmerPlusLighter(
    cornerRadius: Dp,
    durationMillis: Int = 2800
): Modifier = composed {
    val infinite = rememberInfiniteTransition(label = "shimmerPlus")

    // bande glissante : -2 → 1.2
    val phase by infinite.animateFloat(
        initialValue = -2f,
        targetValue = 1.2f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = durationMillis,
                easing = LinearEasing
            ),
            repeatMode = RepeatMode.Restart
        ),
        label = "phase"
    )

    // Reading phase in this cache block rebuilds the brush each frame as the band moves; size
    // changes also rebuild it.
    drawWithCache {
        val w = size.width
        val h = size.height

        // bande un peu large
        val bandWidth = w * 3f
        val bandHeight = h * 1.2f

        // The band runs from -2w to 1.2w, so part of each cycle draws nothing. With w = 100,
        // startX goes from -200 to 120 and endX = startX + 105.
        val startX = phase * w
        val startY = -bandHeight * 0.2f
        val endX = startX + bandWidth * 0.35f
        val endY = bandHeight

        // Bande lumineuse transparente → blanche → transparente (qui traverse)
        val bandBrush = Brush.linearGradient(
            colors = listOf(
                Color.White.copy(alpha = 0.0f),
                Color.White.copy(alpha = 0.45f),
                Color.White.copy(alpha = 0.0f)
            ),
            start = Offset(startX, startY),
            end = Offset(endX, endY),
            tileMode = TileMode.Clamp
        )

        onDrawWithContent {
            // The content is drawn first so the band lies on top of it.
            drawContent()


            // fine bande blanche qui traverse
            drawRoundRect(
                brush = bandBrush,
                topLeft = Offset(0f, 0f),
                size = Size(w, h),
                cornerRadius = CornerRadius(cornerRadius.toPx(), cornerRadius.toPx()),
                blendMode = BlendMode.Plus
            )
        }
    }
}

fun Modifier.neonGlow(
    glowColor: Color,
    cornerRadius: Dp,
    blur: Dp,
    alpha: Float,
    spread: Dp
): Modifier = composed {
    drawBehind {
        // The framework Paint is used because the blur is set as a BlurMaskFilter.
        val glowPaint = Paint().asFrameworkPaint().apply {
            isAntiAlias = true
            // The alpha argument replaces glowColor's own alpha instead of scaling it.
            color = glowColor.copy(alpha = alpha).toArgb()   // ARGB Int
            maskFilter = BlurMaskFilter(blur.toPx(), BlurMaskFilter.Blur.NORMAL)
        }

        // spread = léger rétrécissement du rectangle
        val left = 0f + spread.toPx()
        val top = 0f + spread.toPx()
        val right = size.width - spread.toPx()
        val bottom = size.height - spread.toPx()

        drawContext.canvas.nativeCanvas.drawRoundRect(
            left, top, right, bottom,
            cornerRadius.toPx(), cornerRadius.toPx(),
            glowPaint
        )
    }
}
