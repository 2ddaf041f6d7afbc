/*
 * Draws composition guidance over the camera preview from the latest CompositionResult. Its
 * coordinates are fractions, so each one is multiplied by the view width or height. updateResult
 * stores the result and pause flag and calls invalidate, so onDraw renders the newest state.
 * Nothing is drawn when the result is null, the view is paused, or either side is under 4 px. One
 * stroke Paint is reused for every shape, so each section sets its own color, width and dash
 * before drawing, and the order of those assignments matters.
 */
package pe.obretec.camera.floating

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import kotlin.math.hypot
import pe.obretec.camera.model.CompositionResult

/**
 * Capa de guía de composición: líneas de la regla, rectángulo objetivo, sujeto,
 * flecha hacia el punto objetivo y puntuación. No dibuja nada mientras está en pausa.
 */
class GuidanceOverlayView(context: Context) : View(context) {
    private var paused = false
    private var result: CompositionResult? = null
    private val teal = 0xFF2DD4BF.toInt()
    private val amber = 0xFFF5B546.toInt()
    private val green = 0xFF34D399.toInt()
    private val muted = 0xB3FFFFFF.toInt()

    /**
     * Shared by every drawing step in onDraw, which overwrites its color, width and path effect in
     * turn.
     */
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = dp(2.2f); strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val dash = DashPathEffect(floatArrayOf(dp(9f), dp(7f)), 0f)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = dp(13f); typeface = Typeface.DEFAULT_BOLD; setShadowLayer(dp(3f), 0f, dp(1f), 0xCC000000.toInt()) }
    /**
     * Reused across frames and reset before each arrowhead, so no Path is allocated per draw.
     */
    private val arrowPath = Path()

    fun updateResult(result: CompositionResult?, paused: Boolean) {
        this.result = result; this.paused = paused; invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val value = result ?: return
        if (paused) return
        val w = width.toFloat(); val h = height.toFloat()
        // Skips drawing for a view that is not yet laid out or is collapsed, where scaled geometry
        // would be meaningless.
        if (w < 4f || h < 4f) return

        // Líneas guía de la regla, hasta 4, discontinuas.
        stroke.color = 0x992DD4BF.toInt(); stroke.strokeWidth = dp(1.4f); stroke.pathEffect = dash
        // Only the first four rule lines are drawn; for example x1 = 0.333 on a 1080 px width
        // lands at about 359.6 px.
        for (line in value.ruleLines.take(4)) {
            canvas.drawLine(line.x1 * w, line.y1 * h, line.x2 * w, line.y2 * h, stroke)
        }

        // Rectángulo objetivo.
        stroke.color = amber
        // The 1.4 dp width and the dash effect are still set from the rule lines, so the target
        // rectangle is drawn thin and dashed.
        canvas.drawRoundRect(
            RectF(
                value.targetRect.left * w,
                value.targetRect.top * h,
                value.targetRect.right * w,
                value.targetRect.bottom * h,
            ),
            dp(10f),
            dp(10f),
            stroke,
        )

        // Sujeto: verde si está alineado; con confianza alta sólido, si no discontinuo y tenue.
        val aligned = value.aligned
        stroke.color = if (aligned) green else when {
            value.subjectConfidence > 0.4f -> teal
            else -> muted
        }
        stroke.strokeWidth = dp(if (aligned) 3f else 2.2f)
        // A confidence of exactly 0.4 counts as low, so it gets the dash, matching the muted color
        // chosen above.
        stroke.pathEffect = if (value.subjectConfidence <= 0.4f) dash else null
        canvas.drawRoundRect(
            RectF(
                value.subject.left * w,
                value.subject.top * h,
                value.subject.right * w,
                value.subject.bottom * h,
            ),
            dp(12f),
            dp(12f),
            stroke,
        )
        // Cleared so the arrow line below is drawn solid.
        stroke.pathEffect = null

        // Línea y punta de flecha desde el centro del sujeto hacia el punto objetivo.
        val sx = value.subject.centerX * w; val sy = value.subject.centerY * h
        val tx = value.targetPoint.x * w; val ty = value.targetPoint.y * h
        val dx = tx - sx; val dy = ty - sy
        val len = hypot(dx, dy)
        // The arrow is skipped when the subject centre is within 24 dp of the target, where the
        // head would swallow the whole line.
        if (len > dp(24f)) {
            stroke.color = amber; stroke.strokeWidth = dp(1.8f)
            canvas.drawLine(sx, sy, tx, ty, stroke)
            val ux = dx / len; val uy = dy / len; val size = dp(14f)
            // The head's base sits 14 dp back along the unit direction, and ±6 dp along the
            // perpendicular (-uy, ux) gives the two back corners; pointing right (ux = 1, uy = 0),
            // they sit 6 dp below and above the base.
            val bx = tx - ux * size; val by = ty - uy * size
            arrowPath.reset()
            arrowPath.moveTo(tx, ty)
            arrowPath.lineTo(bx - uy * dp(6f), by + ux * dp(6f))
            arrowPath.lineTo(bx + uy * dp(6f), by - ux * dp(6f))
            arrowPath.close()
            fill.color = amber
            canvas.drawPath(arrowPath, fill)
        }

        // Badge de puntuación ("NN/100").
        val badgeText = value.score.toString()
        fill.color = 0xD90B1220.toInt()
        // The badge is 74 dp wide and 48 dp tall, placed 14 dp from the left edge and 48 dp above
        // the bottom edge.
        val badge = RectF(dp(14f), h - dp(96f), dp(14f) + dp(74f), h - dp(48f))
        canvas.drawRoundRect(badge, dp(12f), dp(12f), fill)
        canvas.drawText(badgeText, badge.left + dp(10f), badge.centerY() + dp(5f), text)
        // The size drops to 9 dp only for the suffix and is set back to 13 dp, because the text
        // paint is reused on the next frame.
        text.textSize = dp(9f); canvas.drawText("/100", badge.left + dp(36f), badge.centerY() + dp(5f), text); text.textSize = dp(13f)
    }

    /**
     * Converts dp to pixels; at density 3.0, dp(14f) gives 42 px.
     */
    private fun dp(value: Float): Float = value * resources.displayMetrics.density
}
