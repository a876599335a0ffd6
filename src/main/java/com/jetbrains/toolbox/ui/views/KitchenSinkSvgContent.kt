/*
 * Builds column content that shows a prompt, a text field locked to 16 lines, and the given image
 * at 160 dp inside a dashed, rounded outline. Each edit writes the new TextFieldValue straight
 * into the caller's textState, so the caller owns the pasted text and any image made from it. This
 * function only reads image and never changes it. The outline painter is remembered with the
 * primary text colour as its key, so it is rebuilt only when that colour changes.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.platform.ui.images.Image
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

internal fun kitchenSinkSvgContent(image : Image, textState : MutableState<TextFieldValue>): @Composable ColumnScope.() -> Unit = {
    Text("Paste SVG string (can be Base64 encoded) below:")

    val color = CrystalPalette.General.primaryText.current
    val style = LocalTextStyle.current.copy(color = color)
    BasicTextField(
        value = textState.value,
        onValueChange = { textState.value = it },
        modifier = Modifier
            .border(
                width = 1.dp,
                color = CrystalPalette.General.primaryText.current
            )
            .padding(1.unit)
            .fillMaxWidth(),
        textStyle = style,
        minLines = 16,
        maxLines = 16,
        cursorBrush = SolidColor(color)
    )



    val borderColor = CrystalPalette.General.primaryText.current
    val strokeWidth = 3.0f
    val cornerRadius = 4.0f

    // Dashed rounded border drawn behind the image
    val dashedLinePainter: DrawScope.() -> Unit = remember(borderColor) {
        {
            // The stroke is centred on the path, so insetting by half its width keeps the whole
            // line inside the bounds instead of half of it being clipped. With strokeWidth 3 the
            // rectangle sits 1.5 px in from each edge.
            val inset = (strokeWidth / 2)
            // A new Paint is built on every draw call. The dash pattern of 12 on and 12 off is set
            // in pixels, like the stroke width.
            val linePainter = Paint().apply {
                this.color = borderColor
                this.style = PaintingStyle.Stroke
                this.strokeWidth = strokeWidth
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 12f))
            }

            drawContext.canvas.apply {
                // Here size is the area behind the Image, which is 160 dp in pixels. The rectangle
                // runs from inset to size minus inset on both axes, and 4 px corner radii round
                // its corners.
                drawRoundRect(
                    left = inset,
                    top = inset,
                    right = size.width - inset,
                    bottom = size.height - inset,
                    radiusX = cornerRadius,
                    radiusY = cornerRadius,
                    paint = linePainter
                )
            }
        }
    }

    Image(
        image = image,
        null,
        modifier = Modifier.drawBehind(dashedLinePainter)
            .size(160.dp)
    )
}
