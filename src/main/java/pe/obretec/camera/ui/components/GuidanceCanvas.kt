/*
 * Draws a camera framing overlay from one CompositionResult on a Compose Canvas: a thirds grid,
 * rule and horizon lines, the target box and point, the subject box with corner ticks, an optional
 * face box, portrait pose marks, red cut-edge bars and an arrow from the subject to the target.
 * Every position goes through one local mapping from frame coordinates, where 0f and 1f are the
 * frame edges, to canvas pixels. Later draw calls paint over earlier ones, so the arrow ends up on
 * top.
 */
package pe.obretec.camera.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import pe.obretec.camera.model.CompositionResult
import pe.obretec.camera.model.CutEdge
import pe.obretec.camera.model.PoseKeyPoint
import pe.obretec.camera.model.RectF01
import pe.obretec.camera.ui.theme.amber
import pe.obretec.camera.ui.theme.danger
import pe.obretec.camera.ui.theme.success
import pe.obretec.camera.ui.theme.teal
import pe.obretec.camera.ui.theme.tealBright

/**
 * Redraws as a whole on each frame; showGrid and showGuides only hide layers, and the target,
 * subject, face, cut-edge and arrow marks are drawn whatever the flags are.
 */
@Composable
fun GuidanceCanvas(
    result: CompositionResult?,
    mirrored: Boolean,
    showGrid: Boolean,
    showGuides: Boolean,
    modifier: Modifier = Modifier
) {
    Canvas(modifier) {
        // With no analysis result the canvas stays empty.
        val r = result ?: return@Canvas
        val w = size.width
        val h = size.height
        // A canvas under 4px on either side gets nothing, as the fixed dp sizes below would not
        // fit.
        if (w < 4f || h < 4f) return@Canvas

        // The mapper gets the frame aspect ratio and mirror flag, and p passes it the current
        // canvas size, so every mark follows the same mapping.
        val mapper = OverlayMapper(r.frameWidth.toFloat() / r.frameHeight, mirrored)
        fun p(x: Float, y: Float) = mapper.toScreen(x, y, w, h)
        // One dash pattern, 9dp on and 7dp off, is shared by the rule lines, horizon, target box
        // and weak subject or face boxes.
        val dash = PathEffect.dashPathEffect(floatArrayOf(9.dp.toPx(), 7.dp.toPx()), 0f)

        if (showGrid) {
            val gridColor = Color.White.copy(alpha = 0.2f)
            val gw = 1.dp.toPx()
            // i = 1 and 2 give t = 0.333 and 0.667, the two inner thirds lines in each direction.
            for (i in 1..2) {
                val t = i / 3f
                drawLine(gridColor, p(t, 0f), p(t, 1f), gw)
                drawLine(gridColor, p(0f, t), p(1f, t), gw)
            }
        }

        if (showGuides) {
            for (line in r.ruleLines) {
                drawLine(
                    color = teal.copy(alpha = 0.6f),
                    start = p(line.x1, line.y1),
                    end = p(line.x2, line.y2),
                    strokeWidth = 1.5f.dp.toPx(),
                    cap = StrokeCap.Round,
                    pathEffect = dash
                )
            }
        }

        r.horizonY?.let { y ->
            if (showGuides && r.horizonConfidence >= 0.25f) {
                // Tilt counts past 3 degrees either way: -4 turns the line amber, 2.5 leaves it
                // white.
                val tilted = kotlin.math.abs(r.horizonAngleDeg) > 3f
                drawLine(
                    color = if (tilted) amber else Color.White.copy(alpha = 0.55f),
                    start = p(0f, y),
                    end = p(1f, y),
                    strokeWidth = 1.2f.dp.toPx(),
                    pathEffect = dash
                )
            }
        }

        // A mirrored box has its mapped corners swapped left to right, so the screen-left one is taken.
        fun left(box: RectF01) = if (mirrored) box.right else box.left
        fun right(box: RectF01) = if (mirrored) box.left else box.right
        // Target corners use the same left/right swap as the subject and face boxes, so the width
        // below stays positive when mirrored.
        val target = p(left(r.targetRect), r.targetRect.top)
        val targetEnd = p(right(r.targetRect), r.targetRect.bottom)
        drawRoundRect(
            color = amber.copy(alpha = 0.85f),
            topLeft = target,
            size = Size((targetEnd.x - target.x).coerceAtLeast(1f), (targetEnd.y - target.y).coerceAtLeast(1f)),
            cornerRadius = CornerRadius(10.dp.toPx(), 10.dp.toPx()),
            style = Stroke(width = 1.6f.dp.toPx(), pathEffect = dash)
        )
        // The target mark is a 5dp ring with 9dp arms that reach past the ring on all four sides.
        val tp = p(r.targetPoint.x, r.targetPoint.y)
        drawCircle(amber.copy(alpha = 0.9f), radius = 5.dp.toPx(), center = tp, style = Stroke(1.4f.dp.toPx()))
        drawLine(amber, tp + Offset(-9f.dp.toPx(), 0f), tp + Offset(9f.dp.toPx(), 0f), 1.2f.dp.toPx())
        drawLine(amber, tp + Offset(0f, -9f.dp.toPx()), tp + Offset(0f, 9f.dp.toPx()), 1.2f.dp.toPx())

        // Alignment wins over confidence: an aligned subject at confidence 0.3 is still drawn in
        // the success colour.
        val subjectColor = when {
            r.aligned -> success
            r.subjectConfidence > 0.4f -> tealBright
            else -> Color.White.copy(alpha = 0.55f)
        }
        val tl = p(left(r.subject), r.subject.top)
        val br = p(right(r.subject), r.subject.bottom)
        // Clamped to at least 1px so a zero-size mapped box still yields a positive Size.
        val subjectWidth = (br.x - tl.x).coerceAtLeast(1f)
        val subjectHeight = (br.y - tl.y).coerceAtLeast(1f)
        drawRoundRect(
            color = subjectColor,
            topLeft = tl,
            size = Size(subjectWidth, subjectHeight),
            cornerRadius = CornerRadius(12.dp.toPx(), 12.dp.toPx()),
            style = Stroke(
                width = (if (r.aligned) 3f.dp else 2.2f.dp).toPx(),
                pathEffect = if (r.subjectConfidence > 0.4f) null else dash
            )
        )
        // Ticks use the clamped size, so they sit on the box corners even when the mapped box is
        // degenerate.
        drawCornerTicks(subjectColor, tl, subjectWidth, subjectHeight, 16.dp.toPx(), 2.5f.dp.toPx())

        r.aiFace?.let { face ->
            val a = p(left(face), face.top)
            val b = p(right(face), face.bottom)
            drawRoundRect(
                color = Color.White.copy(alpha = 0.72f),
                topLeft = a,
                size = Size((b.x - a.x).coerceAtLeast(1f), (b.y - a.y).coerceAtLeast(1f)),
                cornerRadius = CornerRadius(8.dp.toPx(), 8.dp.toPx()),
                style = Stroke(width = 1.2f.dp.toPx(), pathEffect = dash)
            )
        }
        r.portrait?.let { portrait ->
            if (showGuides) {
                // An outline needs at least four points; with three or fewer it is skipped.
                if (portrait.faceOutline.size > 3) {
                    val outline = Path()
                    portrait.faceOutline.forEachIndexed { i, point ->
                        val mapped = p(point.x, point.y)
                        // The first point starts the path, and close() below joins the last point
                        // back to it.
                        if (i == 0) outline.moveTo(mapped.x, mapped.y) else outline.lineTo(mapped.x, mapped.y)
                    }
                    outline.close()
                    drawPath(outline, Color.White.copy(alpha = 0.3f), style = Stroke(1.dp.toPx()))
                }
                portrait.keyPoints.forEach { kp ->
                    if (kp.kind == PoseKeyPoint.HAND) return@forEach
                    val center = p(kp.point.x, kp.point.y)
                    // Shoulders get a larger 4dp tealBright dot; every other key point gets a
                    // 2.4dp white one.
                    val isShoulder = kp.kind == PoseKeyPoint.LEFT_SHOULDER || kp.kind == PoseKeyPoint.RIGHT_SHOULDER
                    drawCircle(
                        color = if (isShoulder) tealBright else Color.White.copy(alpha = 0.85f),
                        radius = if (isShoulder) 4.dp.toPx() else 2.4f.dp.toPx(),
                        center = center
                    )
                }
                // The shoulder line turns amber once its angle passes 6 degrees either way.
                portrait.shoulders?.let { shoulders ->
                    drawLine(
                        color = if (kotlin.math.abs(shoulders.angleDeg) > 6f) amber else tealBright,
                        start = p(shoulders.left.x, shoulders.left.y),
                        end = p(shoulders.right.x, shoulders.right.y),
                        strokeWidth = 2.dp.toPx(),
                        cap = StrokeCap.Round
                    )
                }
                portrait.handTarget?.let { hand ->
                    val handCenter = p(hand.x, hand.y)
                    // The ring has a 13dp radius; the farthest dot offset, (-1, -10), is about
                    // 10dp out, so all five dots fall inside it.
                    drawCircle(amber.copy(alpha = 0.85f), 13.dp.toPx(), handCenter, style = Stroke(1.4f.dp.toPx()))
                    // Small dots around the hand target, offsets given in dp
                    listOf(
                        Offset(-6f, -7f), Offset(-1f, -10f), Offset(4f, -9f),
                        Offset(-8f, 1f), Offset(7f, 2f)
                    ).forEach { dot ->
                        drawCircle(amber, 1.6f.dp.toPx(), handCenter + Offset(dot.x * density, dot.y * density))
                    }
                }
            }
            // Cut-edge issues are drawn even when showGuides is off.
            portrait.issues.forEach { issue ->
                val issueColor = danger.copy(alpha = 0.95f)
                val width = 4.dp.toPx()
                // TOP and BOTTOM span the whole frame width, while LEFT and RIGHT draw a short bar
                // 3.5% of the width deep at issue.position down the frame, for example at half
                // height for 0.5.
                when (issue.edge) {
                    CutEdge.TOP -> drawLine(issueColor, p(0f, 0f), p(1f, 0f), width)
                    CutEdge.BOTTOM -> drawLine(issueColor, p(0f, 1f), p(1f, 1f), width)
                    CutEdge.LEFT -> drawLine(issueColor, p(0f, issue.position), p(0.035f, issue.position), width)
                    CutEdge.RIGHT -> drawLine(issueColor, p(0.965f, issue.position), p(1f, issue.position), width)
                }
            }
        }

        // Arrow from the subject centre towards the target point
        val centre = p(r.subject.centerX, r.subject.centerY)
        val to = tp - centre
        val dist = to.getDistance()
        // The arrow is skipped when the subject centre is within 16dp of the target, which also
        // keeps the division below away from zero.
        if (dist > 16.dp.toPx()) {
            val unit = to / dist
            // The tip stops 6dp short of the target point, just past the 5dp ring. With 100dp
            // between them, the shaft runs 94dp and the head base sits 81dp from the centre.
            val tip = tp - unit * 6.dp.toPx()
            val headLen = 13.dp.toPx()
            val back = tip - unit * headLen
            // perp is the unit direction turned 90 degrees, so the head base spreads 6.5dp to each
            // side of the shaft.
            val perp = Offset(-unit.y, unit.x)
            drawLine(amber.copy(alpha = 0.85f), centre, tip, 1.8f.dp.toPx(), StrokeCap.Round)
            val head = Path().apply {
                moveTo(tip.x, tip.y)
                lineTo(back.x + perp.x * 6.5f.dp.toPx(), back.y + perp.y * 6.5f.dp.toPx())
                lineTo(back.x - perp.x * 6.5f.dp.toPx(), back.y - perp.y * 6.5f.dp.toPx())
                close()
            }
            drawPath(head, amber)
        }
    }
}

/**
 * Draws an L at each corner, two lines meeting at the corner point. Each arm is tick long, capped
 * at 35% of the width and of the height, so two arms on one side never meet. Example: for a 30 by
 * 100px box with a 48px tick, min(48, 10.5, 35) gives 10.5px arms.
 */
private fun DrawScope.drawCornerTicks(
    color: Color,
    topLeft: Offset,
    width: Float,
    height: Float,
    tick: Float,
    stroke: Float
) {
    val right = topLeft.x + width
    val bottom = topLeft.y + height
    val length = tick.coerceAtMost(width * 0.35f).coerceAtMost(height * 0.35f)
    // Each pair of lines runs into or out of its corner point, so the two round caps overlap there
    // and the L has no gap.
    drawLine(color, Offset(topLeft.x, topLeft.y + length), topLeft, stroke, StrokeCap.Round)
    drawLine(color, topLeft, Offset(topLeft.x + length, topLeft.y), stroke, StrokeCap.Round)
    drawLine(color, Offset(right - length, topLeft.y), Offset(right, topLeft.y), stroke, StrokeCap.Round)
    drawLine(color, Offset(right, topLeft.y), Offset(right, topLeft.y + length), stroke, StrokeCap.Round)
    drawLine(color, Offset(right, bottom - length), Offset(right, bottom), stroke, StrokeCap.Round)
    drawLine(color, Offset(right, bottom), Offset(right - length, bottom), stroke, StrokeCap.Round)
    drawLine(color, Offset(topLeft.x + length, bottom), Offset(topLeft.x, bottom), stroke, StrokeCap.Round)
    drawLine(color, Offset(topLeft.x, bottom), Offset(topLeft.x, bottom - length), stroke, StrokeCap.Round)
}
