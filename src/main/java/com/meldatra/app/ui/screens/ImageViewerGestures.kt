/*
 * Turns pinch and drag gestures into the caller's shared zoom and pan state, updating the scale
 * first because the offset rule reads it.
 */
package com.meldatra.app.ui.screens

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectImageViewerGestures(
    scale: MutableFloatState,
    offset: MutableState<Offset>,
) {
    detectTransformGestures { _, pan, zoom, _ ->
        // Zoom is clamped to 1x..4x; panning only applies while zoomed in.
        val nextScale = (scale.floatValue * zoom).coerceIn(1f, 4f)
        scale.floatValue = nextScale
        // Reaching 1x also recentres the image.
        offset.value = if (nextScale > 1f) offset.value + pan else Offset.Zero
    }
}
