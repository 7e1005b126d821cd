/*
 * Draws a fixed set of outline icons on a Compose Canvas from coordinates on a 24-unit grid. The
 * composable picks the drawing for the chosen enum constant, derives one scale factor from the
 * canvas's smaller side, and builds one round-capped stroke whose width follows that scale. The
 * private DrawScope helpers take grid coordinates plus that scale and multiply them into pixels,
 * so every icon branch stays in grid units. Color comes from the tint parameter, which defaults to
 * the surrounding content color.
 */
package com.torvibex.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The icons that [TorvibexIcon] draws. */
enum class TorvibexIcon {
    /**
     * Each constant is matched by its own branch in the composable's when, which holds its drawing
     * in grid units.
     */
    chat, contacts, discover, me, plus, send, back, chevron, lock, image, settings, backup, float,
    grid, music, browser, phone, cloud, check, close, key, shield, wallet, clock, trash
}

/**
 * Inline line-icon set, drawn from 24×24 outline paths
 * (stroke-based, round caps/joins, stroke width scaled with the icon size).
 */
@Composable
fun TorvibexIcon(icon: TorvibexIcon, size: Dp = 22.dp, tint: Color = LocalContentColor.current) {
    // Inside the lambda, size means the DrawScope's pixel size, which shadows the Dp parameter of
    // the same name.
    Canvas(modifier = Modifier.size(size)) {
        // Worked example: 22.dp at density 2 gives 44 px, so s = 44 / 24 ≈ 1.83. Using
        // minDimension keeps the whole grid inside a non-square canvas, anchored at its top-left.
        val s = this.size.minDimension / 24f          // 24-unit grid → px
        // The stroke is 1.7 grid units wide, about 3.1 px at s ≈ 1.83. Circles, rounded rects and
        // arcs use this whole Stroke as their style, while line and poly take only its width and
        // set the round cap themselves.
        val stroke = Stroke(width = 1.7f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)
        when (icon) {
            TorvibexIcon.chat -> {
                roundRect(tint, stroke, s, 3.5f, 4.5f, 17f, 13f, 4.5f)
                // The bubble's tail goes from the rect's bottom edge (4.5 + 13 = 17.5) down to (8,
                // 21) and back up to the edge.
                poly(tint, stroke, s, 9f, 17.5f, 8f, 21f, 13f, 17.5f)
            }
            TorvibexIcon.contacts -> {
                circle(tint, stroke, s, 9f, 9f, 3.1f)
                // Angles run clockwise from the 3 o'clock direction, so a start of 190° with a
                // 160° sweep draws the upper part of the circle. The box spans 3.4 to 14.6, which
                // centers the arc at x = 9 under the head.
                drawArc(tint, 190f, 160f, false, topLeft = Offset(3.4f * s, 12.9f * s),
                    size = Size(11.2f * s, 11.2f * s), style = stroke)
                circle(tint, stroke, s, 17f, 9.5f, 2.4f)
            }
            TorvibexIcon.discover -> {
                circle(tint, stroke, s, 12f, 12f, 8.4f)
                poly(tint, stroke, s, 15.4f, 8.6f, 13.6f, 13.6f, 8.6f, 15.4f, 10.4f, 10.4f, 15.4f, 8.6f)
            }
            TorvibexIcon.me -> {
                circle(tint, stroke, s, 12f, 8f, 3.6f)
                // 200° to 340° is the top of a circle whose box starts at 4.8, which centers it at
                // x = 12 under the head.
                drawArc(tint, 200f, 140f, false, topLeft = Offset(4.8f * s, 13.1f * s),
                    size = Size(14.4f * s, 14.4f * s), style = stroke)
            }
            TorvibexIcon.plus -> { line(tint, stroke, s, 12f, 5f, 12f, 19f); line(tint, stroke, s, 5f, 12f, 19f, 12f) }
            TorvibexIcon.send -> {
                // Repeating the start point (4, 12) at the end closes the outline, and the next
                // line draws the inner fold.
                poly(tint, stroke, s, 4f, 12f, 20f, 4.5f, 13.5f, 20f, 11.5f, 13f, 4f, 12f)
                line(tint, stroke, s, 11.5f, 13f, 20f, 4.5f)
            }
            TorvibexIcon.back -> {
                line(tint, stroke, s, 19f, 12f, 5.5f, 12f); poly(tint, stroke, s, 11f, 6f, 5f, 12f, 11f, 18f)
            }
            TorvibexIcon.chevron -> poly(tint, stroke, s, 9.5f, 5.5f, 16f, 12f, 9.5f, 18.5f)
            TorvibexIcon.lock -> {
                roundRect(tint, stroke, s, 5f, 10.5f, 14f, 9.5f, 3f)
                // The shackle is the upper half (180° start, 180° sweep) of a circle whose box is
                // centered at x = 12.
                drawArc(tint, 180f, 180f, false, topLeft = Offset(7.8f * s, 5.3f * s),
                    size = Size(8.4f * s, 8.4f * s), style = stroke)
                line(tint, stroke, s, 12f, 14f, 12f, 16.5f)
            }
            TorvibexIcon.image -> {
                roundRect(tint, stroke, s, 3.5f, 5f, 17f, 14f, 2.6f)
                circle(tint, stroke, s, 9f, 10f, 1.7f)
                poly(tint, stroke, s, 5f, 17f, 10f, 12.4f, 14f, 16f, 17f, 13.4f, 19f, 15.4f)
            }
            TorvibexIcon.settings -> {
                // The gear's ticks span radii 7.6 to 9.4 from the center, so each one starts on
                // the outer ring.
                circle(tint, stroke, s, 12f, 12f, 3.2f); circle(tint, stroke, s, 12f, 12f, 7.6f)
                line(tint, stroke, s, 12f, 2.6f,12f,4.4f); line(tint, stroke, s, 12f,19.6f,12f,21.4f)
                line(tint, stroke, s, 2.6f,12f,4.4f,12f); line(tint, stroke, s, 19.6f,12f,21.4f,12f)
            }
            TorvibexIcon.backup -> {
                line(tint, stroke, s, 12f, 16f, 12f, 4.6f)
                poly(tint, stroke, s, 8f, 8.6f, 12f, 4.4f, 16f, 8.6f)
                // The tray has three sides and no top edge.
                poly(tint, stroke, s, 4.5f, 13.5f, 4.5f, 19.5f, 19.5f, 19.5f, 19.5f, 13.5f)
            }
            TorvibexIcon.float -> {
                roundRect(tint, stroke, s, 3.5f, 4.5f, 12.5f, 10f, 2.2f)
                // The two stroked rects overlap at their corners, from x 12.5 to 16 and y 12.5 to
                // 14.5.
                roundRect(tint, stroke, s, 12.5f, 12.5f, 8f, 7f, 2f)
            }
            TorvibexIcon.grid -> {
                roundRect(tint, stroke, s, 4f, 4f, 16f, 16f, 3f)
                line(tint, stroke, s, 12f, 4f, 12f, 20f); line(tint, stroke, s, 4f, 12f, 20f, 12f)
            }
            TorvibexIcon.music -> {
                line(tint, stroke, s, 9f, 18f, 9f, 6.5f); line(tint, stroke, s, 9f, 6.5f, 19f, 5f)
                line(tint, stroke, s, 19f, 5f, 19f, 16f)
                circle(tint, stroke, s, 6.6f, 18.2f, 2.4f); circle(tint, stroke, s, 16.6f, 16.2f, 2.4f)
            }
            TorvibexIcon.browser -> {
                circle(tint, stroke, s, 12f, 12f, 8.4f)
                line(tint, stroke, s, 3.8f, 12f, 20.2f, 12f)
                // The diamond is closed by ending on its first point (12, 3.6).
                poly(tint, stroke, s, 12f, 3.6f, 8.6f, 12f, 12f, 20.4f, 15.4f, 12f, 12f, 3.6f)
            }
            // The handset outline is closed by ending on (6.5, 4.5).
            TorvibexIcon.phone -> poly(tint, stroke, s, 6.5f, 4.5f, 9.5f, 4.5f, 11f, 9f, 8.6f, 10.6f, 9.4f, 14.6f,
                13.4f, 15.4f, 15f, 13f, 19.5f, 14.5f, 19.5f, 17.5f, 17f, 20f, 6.5f, 4.5f)
            TorvibexIcon.cloud -> poly(tint, stroke, s, 7f, 17f, 6f, 17f, 4.5f, 15.5f, 4.5f, 13f, 6f, 11.5f, 7.6f, 11.5f,
                8.4f, 8.6f, 11f, 6.6f, 14f, 7.4f, 16f, 8.8f, 17f, 11f, 18.6f, 11.4f, 20f, 13f, 20f, 15.4f, 18.4f, 17f,
                7f, 17f)
            TorvibexIcon.check -> poly(tint, stroke, s, 5f, 12.5f, 10f, 17.5f, 19f, 7f)
            TorvibexIcon.close -> { line(tint, stroke, s, 6.5f,6.5f,17.5f,17.5f); line(tint, stroke, s, 17.5f,6.5f,6.5f,17.5f) }
            TorvibexIcon.key -> {
                // The shaft starts 3·√2 ≈ 4.24 from the ring's center, so it begins on the ring of
                // radius 4.2.
                circle(tint, stroke, s, 8.2f, 8.2f, 4.2f); line(tint, stroke, s, 11.2f, 11.2f, 19.5f, 19.5f)
                line(tint, stroke, s, 16.2f, 16.2f, 18.4f, 14f)
            }
            TorvibexIcon.shield -> {
                // The shield is three two-segment polylines that meet at their shared points (12,
                // 3.2), (4.5, 12) and (19.5, 12).
                poly(tint, stroke, s, 12f, 3.2f, 19.5f, 6.2f, 19.5f, 12f)
                poly(tint, stroke, s, 12f, 3.2f, 4.5f, 6.2f, 4.5f, 12f)
                poly(tint, stroke, s, 4.5f, 12f, 12f, 20.8f, 19.5f, 12f)
            }
            TorvibexIcon.wallet -> {
                roundRect(tint, stroke, s, 3.5f, 6f, 17f, 12f, 2.6f)
                line(tint, stroke, s, 3.8f, 9.4f, 20.2f, 9.4f); circle(tint, stroke, s, 16.6f, 14f, 1.2f)
            }
            TorvibexIcon.clock -> { circle(tint, stroke, s, 12f,12f,8.4f); line(tint, stroke, s, 12f, 7.4f, 12f, 12.3f); line(tint, stroke, s, 12f, 12.3f, 15.6f, 14.4f) }
            TorvibexIcon.trash -> {
                line(tint, stroke, s, 4.5f,7f,19.5f,7f); line(tint, stroke, s, 9.5f,4.5f,14.5f,4.5f)
                poly(tint, stroke, s, 6.5f,7f,7.5f,20f,16.5f,20f,17.5f,7f)
            }
        }
    }
}

/**
 * drawLine takes a width and a cap rather than a Stroke style, so only st.width is passed through.
 */
private fun DrawScope.line(c: Color, st: Stroke, s: Float, x1: Float, y1: Float, x2: Float, y2: Float) =
    drawLine(c, start = Offset(x1 * s, y1 * s), end = Offset(x2 * s, y2 * s), strokeWidth = st.width, cap = StrokeCap.Round)

private fun DrawScope.circle(c: Color, st: Stroke, s: Float, cx: Float, cy: Float, r: Float) =
    drawCircle(c, radius = r * s, center = Offset(cx * s, cy * s), style = st)

private fun DrawScope.roundRect(c: Color, st: Stroke, s: Float, x: Float, y: Float, w: Float, h: Float, r: Float) =
    drawRoundRect(c, topLeft = Offset(x * s, y * s), size = Size(w * s, h * s),
        cornerRadius = CornerRadius(r * s), style = st)

// Connects consecutive (x, y) points with straight segments.
private fun DrawScope.poly(c: Color, st: Stroke, s: Float, vararg pts: Float) {
    var i = 0
    // The loop needs index i + 3, and i steps by 2 so each segment starts where the previous one
    // ended: n points give n − 1 segments. Fewer than two points draws nothing, and an odd
    // trailing value is ignored. Example: chevron passes 6 values, so segments are drawn for i = 0
    // and i = 2, and the loop stops at i = 4 because 7 < 6 is false.
    while (i + 3 < pts.size) {
        // Each segment is a separate line, so StrokeJoin does not apply here, and the round caps
        // fill the corners where segments meet.
        drawLine(c, start = Offset(pts[i] * s, pts[i + 1] * s), end = Offset(pts[i + 2] * s, pts[i + 3] * s),
            strokeWidth = st.width, cap = StrokeCap.Round)
        i += 2
    }
}
