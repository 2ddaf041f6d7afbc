package pe.obretec.camera.engine

import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import pe.obretec.camera.model.CompositionResult
import pe.obretec.camera.model.CompositionRule
import pe.obretec.camera.model.GuidanceHint
import pe.obretec.camera.model.HintKind
import pe.obretec.camera.model.Line01
import pe.obretec.camera.model.Point01
import pe.obretec.camera.model.RectF01
import pe.obretec.camera.model.SceneKind
import pe.obretec.camera.model.SceneProfile
import pe.obretec.camera.model.SubScore

/**
 * Analizador de composición visual en Kotlin puro, sin dependencias de Android
 * (solo consume [ImageFrame]).
 *
 * Pipeline de una pasada (O(n) sobre píxeles el núcleo):
 *   1. luminancia + saturación por píxel,
 *   2. gradientes Sobel e imagen de bordes,
 *   3. máscara de piel (YCrCb) para localizar personas,
 *   4. acumulación Hough sobre una submuestra de bordes,
 *   5. grilla de contraste/bordes ponderada hacia el centro → fallback de objeto,
 *   6. puntaje (9 subscores ponderados) + regla + metas + sugerencias.
 */
class CompositionEngine(private val options: Options = Options()) {

    /**
     * smoothing is the weight given to the previous box, so larger values follow the subject more
     * slowly.
     */
    data class Options(
        /** Ancho de análisis. */
        val analysisWidth: Int = 320,
        /** Umbral de magnitud Sobel para considerar un píxel "de borde". */
        val edgeThreshold: Float = 46f,
        /** Umbral más alto para votar en Hough (solo bordes fuertes). */
        val houghEdgeThreshold: Float = 70f,
        /** Energía mínima de fila de bordes horizontales para declarar horizonte. */
        val horizonRowThreshold: Float = 10f,
        /** Suavizado temporal del recuadro de sujeto (0 = sin suavizado, 0.9 = mucho). */
        val smoothing: Float = 0.62f,
        /** Score (0..1) por encima del cual la cámara se considera "encuadrando". */
        val matchThreshold: Float = 0.86f,
        /** fracción de área ideal del sujeto (área del cuadro). */
        val idealSubjectArea: Float = 0.20f,
        val weights: Map<SubScore, Float> = DEFAULT_WEIGHTS
    )

    /**
     * Tracking state and the work buffers are instance fields, so one instance must not run
     * analyze concurrently and should see frames from a single stream.
     */
    private var previousBox: RectF01? = null

    // Buffers de trabajo reutilizados entre cuadros (evita GC en live view).
    private var lum: FloatArray = FloatArray(0)
    private var sat: FloatArray = FloatArray(0)
    private var gx: FloatArray = FloatArray(0)
    private var gy: FloatArray = FloatArray(0)
    private var mag: FloatArray = FloatArray(0)
    private var edgeMask: FloatArray = FloatArray(0)

    /**
     * Only lum is size-checked because all six buffers are always reallocated together. lum and
     * sat need no clearing since pass 1 writes every element. gx, gy, mag and edgeMask must be
     * zeroed because pass 2 writes only interior pixels, and the outer ring has to read as zero
     * gradient and no edge.
     */
    private fun prepareBuffers(n: Int) {
        if (lum.size != n) {
            lum = FloatArray(n); sat = FloatArray(n); gx = FloatArray(n); gy = FloatArray(n)
            mag = FloatArray(n); edgeMask = FloatArray(n)
        } else {
            gx.fill(0f); gy.fill(0f); mag.fill(0f); edgeMask.fill(0f)
        }
    }

    /** Reinicia el estado de seguimiento (sujeto/suavizado). */
    fun reset() {
        previousBox = null
    }

    /**
     * Analiza un cuadro y devuelve la guía completa.
     *
     * @param subjectHint caja detectada por una capa de ML (p. ej. ML Kit). Si es válida
     *   y de suficiente confianza, reemplaza las heurísticas de sujeto.
     * @param subjectHintConfidence confianza (0..1) de [subjectHint].
     * @param profile perfil de escena; ajusta umbrales, reglas y metas.
     */
    fun analyze(
        frame: ImageFrame,
        subjectHint: RectF01? = null,
        subjectHintConfidence: Float = 0f,
        profile: SceneProfile? = null
    ): CompositionResult {
        val t0 = System.nanoTime()
        val w = frame.width
        val h = frame.height
        // Frames narrower or shorter than 8 px get a fixed neutral result before any buffer is
        // touched. Sobel, Hough and the 8 px grid all assume an interior to work on.
        if (w < 8 || h < 8) return emptyResult(w, h, t0)

        val n = w * h
        prepareBuffers(n)

        // ---- Pasada 1: luminancia/saturación, conteos de color y máscara de piel.
        val colSkin = IntArray(w)
        val rowSkin = IntArray(h)
        var sumR = 0L; var sumG = 0L; var sumB = 0L
        var skinCount = 0
        var redCount = 0; var greenCount = 0; var blueCount = 0
        var darkCount = 0; var brightCount = 0

        var idx = 0
        for (y in 0 until h) {
            for (x in 0 until w) {
                val argb = frame.argb[idx]
                val r = (argb shr 16) and 0xFF
                val g = (argb shr 8) and 0xFF
                val b = argb and 0xFF
                val fR = r.toFloat(); val fG = g.toFloat(); val fB = b.toFloat()
                val l = 0.299f * fR + 0.587f * fG + 0.114f * fB
                lum[idx] = l
                val mx = max(r, max(g, b))
                val mn = min(r, min(g, b))
                val s = if (mx > 0) (mx - mn).toFloat() / mx else 0f
                sat[idx] = s
                sumR += r; sumG += g; sumB += b
                if (l < 55f) darkCount++
                if (l > 235f) brightCount++
                if (r > g + 18 && r > b + 18 && s >= 0.18f) redCount++
                else if (g > r + 12 && g > b + 8) greenCount++
                else if (b > r + 12 && b > g + 6) blueCount++
                // Máscara de piel en YCrCb (umbrales clásicos), con filtros de
                // luminancia/saturación.
                val cb = 128f - 0.168736f * fR - 0.331264f * fG + 0.5f * fB
                val cr = 128f + 0.5f * fR - 0.418688f * fG - 0.081312f * fB
                if (cb in 77f..127f && cr in 133f..173f && l in 50f..245f && s in 0.10f..0.70f) {
                    skinCount++
                    colSkin[x]++
                    rowSkin[y]++
                }
                idx++
            }
        }

        // ---- Pasada 2: gradientes Sobel + imagen de bordes (interior).
        for (y in 1 until h - 1) {
            val row = y * w
            for (x in 1 until w - 1) {
                val i = row + x
                val a = lum[i - w - 1]; val b = lum[i - w]; val c = lum[i - w + 1]
                val d = lum[i - 1];                      val e = lum[i + 1]
                val f = lum[i + w - 1]; val gg = lum[i + w]; val hh = lum[i + w + 1]
                // The Sobel x term is positive when the right side is brighter, and the y term is
                // positive when the lower side is brighter (y grows downward). Each ranges ±1020.
                val sgx = (c + 2f * e + hh) - (a + 2f * d + f)
                val sgy = (f + 2f * gg + hh) - (a + 2f * b + c)
                gx[i] = sgx; gy[i] = sgy
                // The magnitude is the L1 norm |gx|+|gy|, up to 2040, so edgeThreshold and
                // houghEdgeThreshold are on this scale.
                val m = abs(sgx) + abs(sgy)
                mag[i] = m
                if (m >= options.edgeThreshold) edgeMask[i] = 1f
            }
        }

        // ---- Estadísticos globales (brillo, contraste, clipping, densidad de borde).
        var sumL = 0.0; var sumL2 = 0.0
        var clippedHigh = 0; var clippedLow = 0
        var edgeCount = 0
        for (i in 0 until n) {
            val l = lum[i].toDouble()
            sumL += l; sumL2 += l * l
            if (l >= 250.0) clippedHigh++
            if (l <= 8.0) clippedLow++
            if (edgeMask[i] > 0f) edgeCount++
        }
        val meanLum = (sumL / n).toFloat()
        val brightness = meanLum / 255f
        val variance = (sumL2 / n) - meanLum.toDouble() * meanLum.toDouble()
        val contrast = sqrt(variance.coerceAtLeast(0.0)).toFloat() / 255f
        val clipping = clippedHigh.toFloat() / n + clippedLow.toFloat() / n

        val edgeDensity = edgeCount.toFloat() / n
        val skinFraction = skinCount.toFloat() / n
        val redFraction = redCount.toFloat() / n
        val greenFraction = greenCount.toFloat() / n
        val blueFraction = blueCount.toFloat() / n
        val darkFraction = darkCount.toFloat() / n
        val brightFraction = brightCount.toFloat() / n
        var satSum = 0f
        for (i in 0 until n) satSum += sat[i]
        val meanSat = satSum / n

        // ---- Horizonte: fila con energía horizontal sostenida (|Gy| grande, |Gy|>|Gx|).
        // Una fila candidata debe tener al menos un 35 % de píxeles con gradiente horizontal fuerte.
        val rowEnergy = FloatArray(h)
        val minHorizonPixels = (w * 0.35f).toInt()
        for (y in 1 until h - 1) {
            val row = y * w
            var energy = 0f
            var strongPixels = 0
            for (x in 1 until w - 1) {
                val i = row + x
                val ay = abs(gy[i]); val ax = abs(gx[i])
                // A pixel counts only when |Gy| exceeds both 24 and 1.6·|Gx|, that is, an edge
                // within about 32° of horizontal.
                if (ay > 24f && ay > ax * 1.6f) {
                    energy += ay; strongPixels++
                }
            }
            // Dividing by the full width gives mean |Gy| per column. Rows with fewer than 35%
            // strong pixels score 0, so short edges never make a horizon.
            rowEnergy[y] = if (strongPixels >= minHorizonPixels) energy / w else 0f
        }
        // Suavizado 1-D corto de las filas.
        val smooth = FloatArray(h)
        for (y in 1 until h - 1) smooth[y] = (rowEnergy[y - 1] + 2f * rowEnergy[y] + rowEnergy[y + 1]) * 0.25f
        var bestRow = -1; var bestRowEnergy = 0f
        // Rows 0, 1, h-2 and h-1 are never chosen. If every smoothed row is 0, bestRow stays -1
        // and no horizon is declared.
        for (y in 2 until h - 2) {
            if (smooth[y] > bestRowEnergy) { bestRowEnergy = smooth[y]; bestRow = y }
        }
        var horizonY: Float? = null
        var horizonStrength = 0f
        if (bestRow >= 0 && bestRowEnergy >= options.horizonRowThreshold) {
            // Centroide de energía alrededor del pico → línea subpíxel.
            var num = 0f; var den = 0f
            for (y in (bestRow - 3).coerceAtLeast(1)..(bestRow + 3).coerceAtMost(h - 2)) {
                val e = smooth[y]; num += e * y; den += e
            }
            val yc = if (den > 0f) num / den else bestRow.toFloat()
            horizonY = (yc / h).coerceIn(0f, 1f)
            horizonStrength = (bestRowEnergy / 45f).coerceIn(0f, 1f)
        }

        // ---- Simetría: comparar luminancia y bordes que cruzan el eje vertical central.
        val midB = max(1, (h * 0.12f).toInt())
        val midE = min(h - 1, (h * 0.88f).toInt())
        val symLum = mirroredMeanAbsDiff(lum, w, midB, midE) / 255f
        val symEdge = mirroredMeanAbsDiff(edgeMask, w, midB, midE)
        val symmetryScore = (
            0.5f * (1f - symLum / 0.10f).coerceIn(0f, 1f) +
                0.5f * (1f - symEdge / 0.30f).coerceIn(0f, 1f)
            )

        // ---- Hough líneas (submuestra de bordes fuertes).
        val diag = sqrt((w * w + h * h).toFloat())
        val thetaSteps = 90                     // 2° por paso
        val cosT = FloatArray(thetaSteps); val sinT = FloatArray(thetaSteps)
        for (k in 0 until thetaSteps) {
            val t = (k * Math.PI / thetaSteps).toFloat()
            cosT[k] = cos(t); sinT[k] = sin(t)
        }
        val rhoBins = 64
        val acc = FloatArray(thetaSteps * rhoBins)
        val rhoRange = 2f * diag
        val rhoScale = (rhoBins - 1) / rhoRange
        val step = 2
        for (y in 1 until h - 1 step step) {
            val row = y * w
            for (x in 1 until w - 1 step step) {
                val i = row + x
                if (mag[i] < options.houghEdgeThreshold) continue
                // Each strong pixel casts one vote at its gradient direction, which is the normal
                // of the edge line, instead of sweeping every θ. Only every second row and column
                // vote, so about a quarter of interior pixels take part.
                var ang = atan2(gy[i], gx[i]) * RAD_TO_DEG
                if (ang < 0) ang += 180f
                if (ang >= 180f) ang -= 180f
                var k = (ang / (180f / thetaSteps)).toInt()
                if (k >= thetaSteps) k = thetaSteps - 1
                // For θ above 90° the cosine is negative, so ρ can be negative. Adding diag maps
                // [-diag, diag] onto bins 0..63. With 320×240, diag = 400 and one bin spans about
                // 12.7 px.
                val rho = x * cosT[k] + y * sinT[k]
                var r = ((rho + diag) * rhoScale).toInt()
                if (r < 0) r = 0; if (r >= rhoBins) r = rhoBins - 1
                acc[k * rhoBins + r]++
            }
        }
        // Picos con supresión por vecindad → hasta 6 líneas.
        data class Peak(val theta: Float, val rho: Float, val votes: Float)
        val peaks = ArrayList<Peak>(6)
        val suppress = BooleanArray(thetaSteps * rhoBins)
        // This takes up to 6 peaks by repeated full scans. Each pick suppresses a 5×5
        // neighbourhood (±4°, ±2 ρ bins) without wrapping across 0°/180°. It stops once the best
        // remaining cell has fewer than 4 votes.
        for (p in 0 until 6) {
            var bestV = 0f; var bestK = -1; var bestR = -1
            for (k in 0 until thetaSteps) {
                val base = k * rhoBins
                for (r in 0 until rhoBins) {
                    if (suppress[base + r]) continue
                    val v = acc[base + r]
                    if (v > bestV) { bestV = v; bestK = k; bestR = r }
                }
            }
            if (bestK < 0 || bestV < 4f) break
            val theta = bestK * (180f / thetaSteps)
            val rho = rhoFromBin(bestR, rhoBins, diag)
            /**
             * Votes are normalised so that 0.45·w votes reach 1. With w = 320 that is 144 votes.
             */
            peaks.add(Peak(theta, rho, (bestV / (w * 0.45f)).coerceIn(0f, 1f)))
            for (dk in -2..2) for (dr in -2..2) {
                val k2 = bestK + dk; val r2 = bestR + dr
                if (k2 in 0 until thetaSteps && r2 in 0 until rhoBins) suppress[k2 * rhoBins + r2] = true
            }
        }
        val lines = ArrayList<Line01>(4)
        var dominant: Peak? = null
        var horizontalPeak: Peak? = null
        var diagonalStrength = 0f
        // Se eligen el pico más votado, el más votado casi horizontal (≤25°) y la
        // fuerza diagonal (15°..72°); se cuentan además las líneas empinadas (≥70°).
        var steepCount = 0
        for (p in peaks) {
            // θ is the normal angle, so θ+90 is the line direction. After normalising, 0° means a
            // horizontal line and ±90° a vertical one.
            val horizontalAngle = normalizeLineAngle(p.theta + 90f)
            val absAngle = abs(horizontalAngle) // ángulo respecto a la horizontal, en valor absoluto
            val clipped = clipLineToFrame(p.theta, p.rho, w, h)
            if (dominant == null || p.votes > dominant.votes) dominant = p
            // This keeps the most-voted peak whose line lies within 25° of horizontal. The horizon
            // fallback, tilt, levelScore and dominantLineAngle all read it.
            if (absAngle <= 25f && (horizontalPeak == null || p.votes > horizontalPeak.votes)) horizontalPeak = p
            // Diagonal strength needs a 15°..72° line whose clipped segment is longer than 0.45. A
            // line that misses the frame counts as length 0.
            if (absAngle in 15f..72f && (clipped?.length() ?: 0f) > 0.45f && p.votes > diagonalStrength) {
                diagonalStrength = p.votes
            }
            // Near-vertical lines (≥70°) with more than 0.30 normalised votes feed the perspective
            // rule and perspectivePointCount.
            if (abs(horizontalAngle) >= 70f && p.votes > 0.30f) steepCount++
            if (clipped != null && lines.size < 3) lines.add(clipped)
        }
        // Horizonte de respaldo desde Hough si Sobel por filas no fue suficientemente fuerte.
        var lineHorizonY: Float? = null
        if (horizontalPeak != null) {
            // For a near-horizontal line, ρ/sinθ is its y at x = 0. Requiring |sinθ| ≥ 0.2 keeps
            // the division bounded. For example, θ = 90° and ρ = 120 with h = 240 gives 0.5.
            val sinA = abs(sin(horizontalPeak.theta * DEG_TO_RAD))
            if (sinA >= 0.2f) {
                lineHorizonY = (horizontalPeak.rho / sinA / h).coerceIn(0f, 1f)
            }
        }
        // When the regression below returns a value, it always overrides this Hough tilt. A
        // positive tilt means y grows toward the right in image coordinates.
        var tilt = 0f
        // A Hough horizon replaces the row horizon only when none was found, and it gets strength
        // 0.25 exactly. That passes the ≥0.25 perspective and tilt-hint tests but not the >0.25
        // test in levelScore, which has its own branch for a near-horizontal line.
        if (horizontalPeak != null && horizontalPeak.votes > 0.15f) {
            val peakAngle = normalizeLineAngle(horizontalPeak.theta + 90f)
            if (horizonStrength >= 0.20f) {
                tilt = peakAngle
            } else if (horizonY == null && lineHorizonY != null) {
                horizonY = lineHorizonY
                tilt = peakAngle
                horizonStrength = 0.25f
            }
        }
        // Con horizonte, la regresión sobre el gradiente vertical cercano fija la
        // inclinación (±25° de alcance) cuando puede estimarse.
        horizonY?.let { yn ->
            estimateHorizonAngle(gy, w, h, (yn * h).toInt())?.let { tilt = it }
        }

        // ---- Grilla de contraste + bordes ponderada hacia el centro (fallback objeto).
        val bs = 8
        // Cells are 8 px and the count floors, so columns and rows past gw·8 or gh·8 are left out
        // of the grid.
        val gw = max(1, w / bs); val gh = max(1, h / bs)
        val cellScore = FloatArray(gw * gh)
        val cellEdge = FloatArray(gw * gh)
        var cellMax = 0f; var cellSum = 0f
        for (ty in 0 until gh) for (tx in 0 until gw) {
            var se = 0f; var se2 = 0f; var edges = 0; var cnt = 0
            val x0 = tx * bs; val y0 = ty * bs
            val y1 = (y0 + bs).coerceAtMost(h); val x1 = (x0 + bs).coerceAtMost(w)
            for (y in y0 until y1) for (x in x0 until x1) {
                val v = lum[y * w + x]; se += v; se2 += v * v
                if (edgeMask[y * w + x] > 0f) edges++
                cnt++
            }
            if (cnt == 0) continue
            val mean = se / cnt
            val varc = se2 / cnt - mean * mean
            // Contrast saturates at a standard deviation of 64 grey levels.
            val contrastC = (sqrt(max(0f, varc)) / 64f).coerceIn(0f, 1f)
            val edgeDensityCell = edges.toFloat() / cnt
            val ci = ty * gw + tx
            cellEdge[ci] = edgeDensityCell
            // Peso gaussiano: premia el centro y penaliza las celdas cercanas al borde de la imagen.
            val centerWeight = exp(
                -(((tx + 0.5f) / gw - 0.5f) * ((tx + 0.5f) / gw - 0.5f)) / 0.18f
                    - (((ty + 0.5f) / gh - 0.45f) * ((ty + 0.5f) / gh - 0.45f)) / 0.2048f
            )
            // centerWeight is 1 at x = 0.5, y = 0.45, with spreads of about 0.30 horizontally and
            // 0.32 vertically. A cell at the left edge on the 0.45 row weighs about
            // exp(-0.25/0.18) ≈ 0.25.
            val s = (0.55f * contrastC + 0.45f * edgeDensityCell) * centerWeight
            cellScore[ci] = s
            cellSum += s; if (s > cellMax) cellMax = s
        }
        var gridBox: RectF01? = null
        var gridConfidence = 0f
        if (cellMax > 1e-4f) {
            val threshold = 0.55f * cellMax
            var minX = gw; var maxX = -1; var minY = gh; var maxY = -1
            for (ty in 0 until gh) for (tx in 0 until gw) {
                if (cellScore[ty * gw + tx] >= threshold) {
                    if (tx < minX) minX = tx; if (tx > maxX) maxX = tx
                    if (ty < minY) minY = ty; if (ty > maxY) maxY = ty
                }
            }
            // The box bounds every cell at or above 55% of the best, so it can span weaker cells
            // lying between separate hot spots.
            if (maxX >= minX && maxY >= minY) {
                gridBox = RectF01(
                    minX * bs / w.toFloat(), minY * bs / h.toFloat(),
                    ((maxX + 1) * bs).toFloat().coerceAtMost(w.toFloat()) / w,
                    ((maxY + 1) * bs).toFloat().coerceAtMost(h.toFloat()) / h
                ).clampToUnit()
                val cellMean = cellSum / (gw * gh)
                // Confidence grows with how far the best cell stands above the mean. For example,
                // max 0.5 and mean 0.2 gives 0.3/0.5·1.4 = 0.84.
                gridConfidence = ((cellMax - cellMean) / (cellMax + 1e-5f) * 1.4f).coerceIn(0f, 1f)
            }
        }

        // ---- Caja de persona por máscara de piel: percentiles fila/columna.
        var skinBox: RectF01? = null
        var skinConfidence = 0f
        // Skin is needed on more than 0.4% of the frame and on more than 24 pixels before any box
        // is tried.
        if (skinCount > (0.004f * n).toInt() && skinCount > 24) {
            // The 4th and 96th percentiles of the column and row histograms trim stray skin
            // pixels. Each axis is taken independently.
            val xLo = percentileIndex(colSkin, 0.04f); val xHi = percentileIndex(colSkin, 0.96f)
            val yLo = percentileIndex(rowSkin, 0.04f); val yHi = percentileIndex(rowSkin, 0.96f)
            if (xHi > xLo && yHi > yLo) {
                val rect = RectF01(
                    xLo / w.toFloat(), yLo / h.toFloat(),
                    (xHi + 1) / w.toFloat(), (yHi + 1) / h.toFloat()
                ).clampToUnit()
                val boxWPx = rect.width * w; val boxHPx = rect.height * h
                val aspect = boxWPx / max(0.001f, boxHPx)
                val area = rect.area
                // Descartar cajas absurdas (gigantes o tiras).
                if (area in 0.008f..0.95f && aspect in 0.15f..6f) {
                    skinBox = rect
                    // Confidence is at least 0.35 and reaches 1 at 6% skin. It passes the 0.45
                    // gate below only from about 0.92% skin (3% skin gives 0.675).
                    skinConfidence = (skinFraction / 0.06f).coerceIn(0f, 1f) * 0.65f + 0.35f
                    skinConfidence = skinConfidence.coerceIn(0f, 1f)
                }
            }
        }

        // ---- Selección de caja de sujeto (prioridad: ML → heurística → fallback).
        var subjectBox: RectF01
        var subjectConfidence: Float
        if (subjectHint != null && subjectHint.isValid() && subjectHintConfidence >= 0.45f) {
            // An ML hint with confidence ≥0.45 always wins over skin and grid.
            subjectBox = subjectHint.clampToUnit()
            subjectConfidence = subjectHintConfidence.coerceIn(0f, 1f)
        } else if (skinBox != null && skinConfidence >= 0.45f) {
            subjectBox = skinBox
            subjectConfidence = skinConfidence
            // Fusiona con la grilla si concuerdan en zona.
            if (gridBox != null && gridBox.iou(skinBox) > 0.08f) {
                subjectConfidence = (subjectConfidence + gridConfidence * 0.15f).coerceAtMost(1f)
            }
        } else if (gridBox != null) {
            subjectBox = gridBox
            subjectConfidence = (gridConfidence * 0.9f).coerceIn(0.1f, 1f)
        } else {
            subjectBox = RectF01(0.30f, 0.28f, 0.70f, 0.80f)
            // The default box carries 0.12. That is below the 0.2 smoothing gate and the 0.15
            // default minimum, so without a profile it never yields composed.
            subjectConfidence = 0.12f
        }

        // ---- Suavizado temporal con la caja del cuadro anterior cuando ambas se solapan.
        if (subjectConfidence > 0.2f) {
            // Only boxes with confidence above 0.2 are blended or remembered. Weaker frames leave
            // previousBox unchanged for the next frame.
            val prev = previousBox
            // A new box that does not overlap the last one (IoU ≤ 0.02) is taken as is, so a jump
            // to a new subject is not dragged.
            if (prev != null && prev.iou(subjectBox) > 0.02f) {
                // With smoothing 0.62, a previous left of 0.30 and a new left of 0.40 give
                // 0.62·0.30 + 0.38·0.40 = 0.338.
                val a = options.smoothing
                subjectBox = RectF01(
                    a * prev.left + (1 - a) * subjectBox.left,
                    a * prev.top + (1 - a) * subjectBox.top,
                    a * prev.right + (1 - a) * subjectBox.right,
                    a * prev.bottom + (1 - a) * subjectBox.bottom
                ).clampToUnit()
            }
            // The blended box is what is stored, so the blend is an exponential moving average
            // over frames.
            previousBox = subjectBox
        }

        // ---- Contraste/bordes dentro vs fuera del sujeto (para luz y jerarquía).
        var insideSum = 0.0; var outsideSum = 0.0
        var insideEdges = 0; var outsideEdges = 0
        var insideCount = 0; var outsideCount = 0
        for (y in 0 until h) {
            // Pixel centres are tested against the box with inclusive edges.
            val ny = (y + 0.5f) / h
            val row = y * w
            val insideY = ny >= subjectBox.top && ny <= subjectBox.bottom
            for (x in 0 until w) {
                val nx = (x + 0.5f) / w
                val i = row + x
                if (insideY && nx >= subjectBox.left && nx <= subjectBox.right) {
                    insideSum += lum[i]; insideCount++; if (edgeMask[i] > 0f) insideEdges++
                } else {
                    outsideSum += lum[i]; outsideCount++; if (edgeMask[i] > 0f) outsideEdges++
                }
            }
        }
        val insideEdgeDensity = if (insideCount > 0) insideEdges.toFloat() / insideCount else 0f
        val outsideEdgeDensity = if (outsideCount > 0) outsideEdges.toFloat() / outsideCount else 0f
        val insideMean = if (insideCount > 0) (insideSum / insideCount).toFloat() else meanLum
        val outsideMean = if (outsideCount > 0) (outsideSum / outsideCount).toFloat() else meanLum

        // ---- Balance por reparto de masa de borde (izq/der).
        var massL = 0f; var massR = 0f
        for (y in 1 until h - 1) {
            val row = y * w
            for (x in 1 until w / 2) massL += mag[row + x]
            for (x in w / 2 until w - 1) massR += mag[row + x]
        }
        // The 1e-3 keeps a flat frame at 0/0-free 1.0. A score of 0 means all edge mass lies on
        // one side.
        val balanceScore = 1f - (abs(massL - massR) / (massL + massR + 1e-3f))

        // ---- Marco: energía de borde en el perímetro (cuadro dentro del cuadro).
        val borderWidthX = max(1, (w * 0.07f).toInt())
        val borderWidthY = max(1, (h * 0.07f).toInt())
        var borderEdgeCount = 0; var borderCountAll = 0
        for (y in 0 until h) {
            val row = y * w
            for (x in 0 until w) {
                if (y < borderWidthY || y >= h - borderWidthY || x < borderWidthX || x >= w - borderWidthX) {
                    borderCountAll++
                    if (edgeMask[row + x] > 0f) borderEdgeCount++
                }
            }
        }
        val borderEdgeDensity = if (borderCountAll > 0) borderEdgeCount.toFloat() / borderCountAll else 0f

        // ---- Negative space: cuán "vacío" queda el fondo (celdas fuera del sujeto con muy poco borde).
        var outsideCells = 0; var outsideEmptyCells = 0
        for (ty in 0 until gh) for (tx in 0 until gw) {
            val nx = (tx + 0.5f) / gw; val ny = (ty + 0.5f) / gh
            // A grid cell counts as inside when its centre lies in the box.
            val inside = nx in subjectBox.left..subjectBox.right && ny in subjectBox.top..subjectBox.bottom
            if (!inside) {
                outsideCells++
                if (cellEdge[ty * gw + tx] < 0.05f) outsideEmptyCells++
            }
        }
        val outsideEmptyFraction = if (outsideCells > 0) outsideEmptyCells.toFloat() / outsideCells else 0f

        // ---- Placement: distancia a tercios / punto áureo / centro.
        val center = Point01(subjectBox.centerX, subjectBox.centerY)
        val thirdPoint = nearestPoint(THIRDS_POINTS, center)
        val goldenPoint = nearestPoint(GOLDEN_POINTS, center)
        val dThirds = center.distanceTo(thirdPoint)
        val dGolden = center.distanceTo(goldenPoint)
        val dCenter = center.distanceTo(FRAME_CENTER)
        val placementDist = min(dThirds, min(dGolden, dCenter))
        // The nearest of the thirds, golden and centre points sets the score: 1 at distance 0, 0
        // at distance 0.22.
        val placementScore = (1f - placementDist / 0.22f).coerceIn(0f, 1f)

        val balanceFinal = (0.6f * balanceScore + 0.4f * symmetryScore).coerceIn(0f, 1f)

        // Área ideal: la del perfil si lo hay; sin perfil, un sujeto muy pequeño
        // (menos del 7 % del cuadro) se puntúa contra un área de 0.1.
        val effectiveIdeal = profile?.idealSubjectArea ?: options.idealSubjectArea
        // The 0.10 target applies only with no profile and a box under 7% of the frame.
        val areaTarget = if (profile != null || subjectBox.area >= 0.07f) effectiveIdeal else 0.10f
        // The area term drops to 0 once the area is off by 100% of the target. Target 0.2 with
        // area 0.3 gives 0.5.
        val completenessScore = (
            0.6f * (1f - (abs(subjectBox.area - areaTarget) / areaTarget)).coerceIn(0f, 1f) +
                0.4f * (1f - subjectBox.borderTouch())
            ).coerceIn(0f, 1f)

        // Clutter is 1 up to 5% outside edge density and 0 from 23%.
        val clutterScore = (1f - ((outsideEdgeDensity - 0.05f) / 0.18f)).coerceIn(0f, 1f)

        // Con perfil, la tolerancia de nivelación la define la escena; sin perfil, 10°.
        val levelTolerance = (profile?.levelToleranceDeg ?: 10f).coerceAtLeast(0.5f)
        // Ranges by branch: strong horizon 0.25..1, near-horizontal line only 0.3..0.8, otherwise
        // 0.7. Tilt 5° with tolerance 10° gives 0.625. The 0.5° floor keeps the division finite.
        val levelScore = when {
            horizonStrength > 0.25f -> (1f - (abs(tilt) / levelTolerance)).coerceIn(0f, 1f) * 0.75f + 0.25f
            abs(horizontalPeak?.let { normalizeLineAngle(it.theta + 90f) } ?: 90f) < 30f ->
                (1f - ((abs(horizontalPeak?.let { normalizeLineAngle(it.theta + 90f) } ?: 0f) / 20f)).coerceIn(0f, 1f)) * 0.5f + 0.3f
            else -> 0.7f   // sin horizonte y sin tendencia → neutro
        }

        // Negative space peaks when 45% of outside cells are nearly edge-free, and reaches 0 at 0%
        // or 100%.
        val negativeSpaceScore = (1f - (abs(outsideEmptyFraction - 0.45f) / 0.55f)).coerceIn(0f, 1f)

        val lightScore = (
            0.45f * (1f - (abs(brightness - 0.52f) / 0.38f)).coerceIn(0f, 1f) +
                0.25f * (1f - clipping / 0.1f).coerceIn(0f, 1f) +
                0.30f * (1f - (abs(contrast - 0.20f) / 0.22f)).coerceIn(0f, 1f)
            ).coerceIn(0f, 1f)

        // Hierarchy never drops below the fixed 0.35. Brightness separation saturates at 60 grey
        // levels and edge separation at 0.15.
        val hierarchyScore = (
            0.35f * (abs(insideMean - outsideMean) / 60f).coerceIn(0f, 1f) +
                0.35f +   // base fija
                0.30f * ((insideEdgeDensity - outsideEdgeDensity) / 0.15f).coerceIn(0f, 1f)
            ).coerceIn(0f, 1f)

        val meanR = sumR.toFloat() / n / 255f
        val meanG = sumG.toFloat() / n / 255f
        val meanB = sumB.toFloat() / n / 255f
        val meanColor = (meanR + meanG + meanB) / 3f
        // Colour balance falls to 0 when the channel means together stray 0.16 from their grey
        // mean.
        val colorBalance = 1f - (abs(meanR - meanColor) + abs(meanG - meanColor) + abs(meanB - meanColor)) / 0.16f
        val colorBalanceScore = colorBalance.coerceIn(0f, 1f)
        val saturationScore = (1f - (abs(meanSat - 0.34f) / 0.34f)).coerceIn(0f, 1f)
        val contrastScore = (1f - (abs(contrast - 0.22f) / 0.28f)).coerceIn(0f, 1f)
        val aestheticsScore = (0.35f * colorBalanceScore + 0.35f * saturationScore + 0.30f * contrastScore).coerceIn(0f, 1f)

        val scores = linkedMapOf<SubScore, Float>()
        scores[SubScore.PLACEMENT] = placementScore
        scores[SubScore.BALANCE] = balanceFinal
        scores[SubScore.COMPLETENESS] = completenessScore
        scores[SubScore.CLUTTER] = clutterScore
        scores[SubScore.LEVEL] = levelScore
        scores[SubScore.NEGATIVE_SPACE] = negativeSpaceScore
        scores[SubScore.LIGHT] = lightScore
        scores[SubScore.HIERARCHY] = hierarchyScore
        scores[SubScore.AESTHETICS] = aestheticsScore
        val weights = (profile?.weights ?: options.weights)
        var weightSum = 0f; var scoreSum = 0f
        for ((k, v) in scores) { val wgt = weights[k] ?: 0f; scoreSum += v * wgt; weightSum += wgt }
        // Dividing by the weight sum means weights need not add to 1. A subscore missing from the
        // map weighs 0, and an all-zero map gives a total of 0.
        val total = scoreSum / weightSum.coerceAtLeast(1e-4f)
        val scorePercent = (total * 100f).roundToInt().coerceIn(0, 100)

        // ---- Selección de regla.
        val subjectAspect = ((subjectBox.width * w) / max(0.001f, (subjectBox.height * h))).coerceIn(0.45f, 2.4f)
        val subjectAreaFraction = subjectBox.area
        // The first matching case wins, so reordering these lines changes the chosen rule.
        val rule = when {
            symmetryScore >= 0.82f && abs(tilt) < 4f -> CompositionRule.SYMMETRY
            diagonalStrength >= 0.55f -> CompositionRule.LEADING_LINE
            steepCount >= 2 && horizonStrength >= 0.25f && edgeDensity > 0.08f -> CompositionRule.ARCHITECTURAL_PERSPECTIVE
            borderEdgeDensity > 0.14f && outsideEdgeDensity < 0.10f -> CompositionRule.FRAME_IN_FRAME
            subjectAreaFraction < 0.10f && subjectConfidence > 0.25f && outsideEdgeDensity < 0.08f &&
                outsideEmptyFraction > 0.5f -> CompositionRule.NEGATIVE_SPACE
            abs(horizontalPeak?.let { normalizeLineAngle(it.theta + 90f) } ?: 0f) in 20f..70f &&
                diagonalStrength > 0.35f -> CompositionRule.DIAGONAL
            dCenter < 0.06f && outsideEdgeDensity > 0.10f -> CompositionRule.CENTER
            center.y > 0.60f && horizonStrength > 0.30f -> CompositionRule.FOREGROUND_BACKGROUND
            dGolden + 0.02f < dThirds -> CompositionRule.GOLDEN_RATIO
            else -> CompositionRule.RULE_OF_THIRDS
        }

        // Con perfil, si la regla no está entre las preferidas de la escena,
        // se elige otra según el tipo de escena.
        val effectiveRule = if (profile != null && rule !in profile.preferredRules) {
            // The architecture and landscape branches call first() on preferredRules, so those
            // profiles must list at least one rule.
            when (profile.scene) {
                SceneKind.ARCHITECTURE -> if (steepCount >= 2 && edgeDensity > 0.04f)
                    CompositionRule.ARCHITECTURAL_PERSPECTIVE
                else profile.preferredRules.first()
                SceneKind.PORTRAIT, SceneKind.GROUP -> if (dCenter < 0.10f)
                    CompositionRule.CENTER else CompositionRule.RULE_OF_THIRDS
                SceneKind.PRODUCT -> if (symmetryScore > 0.62f)
                    CompositionRule.SYMMETRY else CompositionRule.CENTER
                SceneKind.ARTWORK -> if (subjectBox.area > 0.45f)
                    CompositionRule.FRAME_IN_FRAME else CompositionRule.CENTER
                SceneKind.LANDSCAPE -> if (horizonStrength > 0.20f)
                    CompositionRule.RULE_OF_THIRDS else profile.preferredRules.first()
                else -> rule
            }
        } else rule

        // ---- Área ideal según regla.
        val targetArea = profile?.idealSubjectArea ?: when (effectiveRule) {
            // A profile's ideal area overrides every per-rule value here.
            CompositionRule.NEGATIVE_SPACE -> 0.09f
            CompositionRule.FRAME_IN_FRAME -> 0.24f
            CompositionRule.CENTER, CompositionRule.SYMMETRY -> 0.24f
            CompositionRule.FOREGROUND_BACKGROUND -> 0.18f
            else -> options.idealSubjectArea
        }

        // ---- Punto objetivo según regla.
        val dominantLine = dominant?.let { clipLineToFrame(it.theta, it.rho, w, h) }
        val target: Point01 = when (effectiveRule) {
            CompositionRule.CENTER -> FRAME_CENTER
            CompositionRule.NEGATIVE_SPACE -> goldenPoint
            CompositionRule.SYMMETRY -> Point01(0.5f, center.y.coerceIn(0.35f, 0.65f))
            CompositionRule.GOLDEN_RATIO -> goldenPoint
            CompositionRule.ARCHITECTURAL_PERSPECTIVE, CompositionRule.FRAME_IN_FRAME -> FRAME_CENTER
            CompositionRule.LEADING_LINE, CompositionRule.DIAGONAL ->
                dominantLine?.let { projectOntoLine(center, it) } ?: thirdPoint
            CompositionRule.FOREGROUND_BACKGROUND -> Point01(thirdPoint.x, 0.66f)
            CompositionRule.RULE_OF_THIRDS -> thirdPoint
        }

        // ---- Rectángulo objetivo centrado en el target con el aspecto actual.
        // A width of sqrt(area·aspect) and a height of width/aspect multiply back to the area.
        // Area 0.2 with aspect 1.25 gives 0.5 × 0.4. The aspect was clamped to 0.45..2.4 from
        // pixel sizes.
        val targetSide = sqrt(targetArea * subjectAspect)
        val halfW = targetSide / 2f
        val halfH = (targetSide / subjectAspect) / 2f
        // The box keeps its size and is slid inside the frame rather than cropped.
        val targetBox = shiftInsideFrame(
            RectF01(target.x - halfW, target.y - halfH, target.x + halfW, target.y + halfH)
        )

        // ---- Guías fantasma y rejilla según regla.
        val guides = buildRuleLines(effectiveRule, dominantLine)

        // ---- Match score respecto al objetivo.
        val posMatch = (1f - (center.distanceTo(target) / 0.18f)).coerceIn(0f, 1f)
        // Position match is 0 at distance 0.18 from the target. Area match is 0 at 90% relative
        // deviation.
        val areaMatch = (1f - (abs(subjectBox.area - targetArea) / targetArea / 0.9f)).coerceIn(0f, 1f)
        val matchScore = (0.55f * posMatch + 0.20f * areaMatch + 0.25f * levelScore).coerceIn(0f, 1f)
        // Con perfil, el umbral y la confianza mínima del sujeto los fija la escena.
        val effectiveMatchThreshold = profile?.matchThreshold ?: options.matchThreshold
        val effectiveMinConfidence = profile?.minSubjectConfidence ?: 0.15f
        // Composed also needs more than 1.2% edge pixels, so a featureless frame never counts.
        val composed = matchScore >= effectiveMatchThreshold && subjectConfidence > effectiveMinConfidence &&
            edgeDensity > 0.012f

        // ---- Sugerencias accionables. El zoom sugerido lleva el sujeto al área ideal.
        val suggestedZoom = sqrt(targetArea / max(subjectBox.area, 1e-4f)).coerceIn(0.6f, 3f)
        // Area scales with the square of zoom, hence the square root above. Area 0.05 against a
        // target of 0.2 gives 2.0, clamped to 0.6..3.
        val hints = ArrayList<GuidanceHint>(5)
        val dx = target.x - center.x
        val dy = target.y - center.y
        // Offsets within ±0.035 give no move hint. Strength reaches 1 at an offset of 0.25.
        if (dx < -0.035f) hints.add(GuidanceHint(HintKind.MOVE_LEFT, (abs(dx) / 0.25f).coerceIn(0f, 1f)))
        if (dx > 0.035f) hints.add(GuidanceHint(HintKind.MOVE_RIGHT, (abs(dx) / 0.25f).coerceIn(0f, 1f)))
        if (dy < -0.035f) hints.add(GuidanceHint(HintKind.MOVE_UP, (abs(dy) / 0.25f).coerceIn(0f, 1f)))
        if (dy > 0.035f) hints.add(GuidanceHint(HintKind.MOVE_DOWN, (abs(dy) / 0.25f).coerceIn(0f, 1f)))
        // Below 85% of the target, zoom is suggested only above 1.25×. Between about 1.085× and
        // 1.25× the hint is to move closer.
        if (subjectBox.area < targetArea * 0.85f) {
            if (suggestedZoom > 1.25f) {
                hints.add(GuidanceHint(HintKind.ZOOM_IN, ((suggestedZoom - 1f) / 1.5f).coerceIn(0f, 1f)))
            } else {
                hints.add(GuidanceHint(HintKind.MOVE_CLOSER, 0.6f))
            }
        } else if (subjectBox.area > targetArea * 1.25f) {
            // Zoom out needs an area above about 1.56 times the target (zoom < 0.8). Between 1.25
            // and 1.56 times the hint is to move farther.
            if (suggestedZoom < 0.8f) {
                hints.add(GuidanceHint(HintKind.ZOOM_OUT, ((1f - suggestedZoom) / 0.4f).coerceIn(0f, 1f)))
            } else {
                hints.add(GuidanceHint(HintKind.MOVE_FARTHER, 0.6f))
            }
        }
        // Without a profile the hint tolerance is 2.5°, stricter than the 10° used by levelScore.
        val tiltTolerance = profile?.levelToleranceDeg ?: 2.5f
        if (horizonStrength >= 0.25f && abs(tilt) > tiltTolerance) {
            val dir = if (tilt > 0) HintKind.TILT_RIGHT else HintKind.TILT_LEFT
            hints.add(GuidanceHint(dir, (abs(tilt) / 12f).coerceIn(0f, 1f)))
        }
        // HOLD_STEADY appears only when no other hint was added.
        if (hints.isEmpty() && matchScore > 0.75f) hints.add(GuidanceHint(HintKind.HOLD_STEADY, 0.4f))

        val atEnd = System.nanoTime()
        val processingMs = (atEnd - t0) / 1_000_000L

        return CompositionResult(
            frameWidth = w,
            frameHeight = h,
            subject = subjectBox,
            subjectConfidence = subjectConfidence,
            horizonY = horizonY,
            horizonAngleDeg = tilt,
            horizonConfidence = horizonStrength,
            dominantLineAngleDeg = horizontalPeak?.let { normalizeLineAngle(it.theta + 90f) } ?: 0f,
            leadingLineStrength = diagonalStrength,
            symmetry = symmetryScore,
            edgeDensity = edgeDensity,
            meanLuminance = brightness,
            rule = effectiveRule,
            targetPoint = target,
            targetRect = targetBox,
            ruleLines = guides,
            score = scorePercent,
            subScores = scores,
            matchRatio = matchScore,
            aligned = composed,
            hints = hints,
            recommendedZoom = suggestedZoom,
            analysisMillis = processingMs,
            skinRatio = skinFraction,
            saturationMean = meanSat,
            warmRatio = redFraction,
            greenRatio = greenFraction,
            blueRatio = blueFraction,
            darkRatio = darkFraction,
            highlightRatio = brightFraction,
            centerDetail = insideEdgeDensity,
            borderDetail = borderEdgeDensity,
            verticalLines = steepCount,
            matchThresholdUsed = effectiveMatchThreshold,
            idealSubjectAreaUsed = effectiveIdeal
        )
    }

    // =======================================================================
    // Utilidades internas
    // =======================================================================

    private fun emptyResult(w: Int, h: Int, t0: Long): CompositionResult {
        val box = RectF01(0.30f, 0.30f, 0.70f, 0.70f)
        val empty = linkedMapOf<SubScore, Float>()
        // Every subscore is present at 0, so callers can read any key.
        for (s in SubScore.values()) empty[s] = 0f
        return CompositionResult(
            frameWidth = w, frameHeight = h,
            subject = box, subjectConfidence = 0f,
            horizonY = null, horizonAngleDeg = 0f, horizonConfidence = 0f,
            dominantLineAngleDeg = 0f, leadingLineStrength = 0f, symmetry = 0f,
            edgeDensity = 0f, meanLuminance = 0f,
            rule = CompositionRule.CENTER,
            targetPoint = FRAME_CENTER, targetRect = box,
            ruleLines = emptyList(), score = 0,
            subScores = empty, matchRatio = 0f, aligned = false,
            hints = emptyList(), recommendedZoom = 1f,
            analysisMillis = (System.nanoTime() - t0) / 1_000_000L
        )
    }

    /** Promedio |izq - espejo(der)| sobre x en [0, w/2), para todo y en [y0,y1). */
    private fun mirroredMeanAbsDiff(values: FloatArray, w: Int, y0: Int, y1: Int): Float {
        var sum = 0.0; var count = 0
        // For odd widths the middle column is never compared.
        val half = w / 2
        for (y in y0 until y1) {
            val row = y * w
            for (x in 0 until half) {
                sum += abs(values[row + x] - values[row + (w - 1 - x)])
                count++
            }
        }
        return if (count == 0) 0f else (sum / count).toFloat()
    }

    /**
     * Estima el ángulo del horizonte por regresión lineal de la fila con mayor
     * energía |Gy| en cada uno de 16 segmentos de columnas, buscando cerca de [horizonRow].
     */
    private fun estimateHorizonAngle(gy: FloatArray, w: Int, h: Int, horizonRow: Int): Float? {
        // The search band is ±max(4, h/20) rows around the horizon, kept within the Sobel interior
        // 1..h-2.
        val band = max(4, h / 20)
        val segs = 16
        val xs = ArrayList<Float>(segs)
        val ys = ArrayList<Float>(segs)
        val y0Search = (horizonRow - band).coerceAtLeast(1)
        val y1Search = (horizonRow + band).coerceAtMost(h - 2)
        if (y1Search <= y0Search) return null
        for (s in 0 until segs) {
            val xa = s * w / segs
            val xb = ((s + 1) * w / segs).coerceAtMost(w - 1)
            if (xb - xa < 4) continue
            var bestY = -1; var bestScore = 0f
            val width = xb - xa
            for (y in y0Search..y1Search) {
                var strong = 0; var score = 0f
                val row = y * w
                for (x in xa until xb) {
                    val v = abs(gy[row + x])
                    score += v
                    if (v > 24f) strong++
                }
                // A row qualifies for a segment only when at least half its columns have |Gy| >
                // 24. The strongest qualifying row wins.
                if (strong >= width / 2 && score > bestScore) {
                    bestScore = score; bestY = y
                }
            }
            if (bestY >= 0) {
                xs.add((xa + xb) * 0.5f)
                ys.add(bestY.toFloat())
            }
        }
        // At least 8 of the 16 segments must find a row, or no angle is returned.
        if (xs.size < segs / 2) return null
        // Regresión mínimos cuadrados: y = m * x + b.
        var sx = 0.0; var sy = 0.0; var sxx = 0.0; var sxy = 0.0
        for (i in xs.indices) {
            val xx = xs[i].toDouble(); val yy = ys[i].toDouble()
            sx += xx; sy += yy; sxx += xx * xx; sxy += xx * yy
        }
        val n = xs.size.toDouble()
        val denom = n * sxx - sx * sx
        if (abs(denom) < 1e-6) return null
        val slope = (n * sxy - sx * sy) / denom
        // x and y are both in pixels, so this is the true pixel angle. A positive value means the
        // line descends toward the right.
        val deg = (atan(slope) * RAD_TO_DEG).toFloat()
        return deg.coerceIn(-25f, 25f)
    }

    /** Índice del percentil `p` (0..1) en un histograma no negativo. */
    private fun percentileIndex(hist: IntArray, p: Float): Int {
        var total = 0L
        for (v in hist) total += v
        // An all-zero histogram returns 0.
        if (total <= 0) return 0
        // This returns the first index whose running total reaches p·total. With p = 0 that is
        // always index 0.
        val target = total * p
        var acc = 0L
        for (i in hist.indices) {
            acc += hist[i]
            if (acc >= target) return i
        }
        return hist.size - 1
    }

    private fun nearestPoint(points: List<Point01>, p: Point01): Point01 {
        // The list must be non-empty. On ties the earlier point is kept.
        var best = points[0]
        var bestD = Float.MAX_VALUE
        for (q in points) {
            val d = p.distanceTo(q)
            if (d < bestD) { bestD = d; best = q }
        }
        return best
    }

    /** Devuelve la caja como DESLIZADA hacia adentro (manteniendo su tamaño). */
    private fun shiftInsideFrame(rect: RectF01): RectF01 {
        var l = rect.left; var t = rect.top; var r = rect.right; var b = rect.bottom
        // A side longer than the frame becomes 0..1. Otherwise the box slides: left -0.1, right
        // 0.3 becomes 0..0.4.
        if (r - l > 1f) { l = 0f; r = 1f }
        if (b - t > 1f) { t = 0f; b = 1f }
        if (l < 0f) { r -= l; l = 0f }
        if (r > 1f) { l -= (r - 1f); r = 1f }
        if (t < 0f) { b -= t; t = 0f }
        if (b > 1f) { t -= (b - 1f); b = 1f }
        return RectF01(l.coerceAtLeast(0f), t.coerceAtLeast(0f), r.coerceAtMost(1f), b.coerceAtMost(1f))
    }

    private fun projectOntoLine(p: Point01, line: Line01): Point01 {
        val dx = line.x2 - line.x1; val dy = line.y2 - line.y1
        val len2 = dx * dx + dy * dy
        // A degenerate segment returns p unchanged. t is clamped so the result stays on the
        // segment.
        if (len2 < 1e-6f) return p
        var t = ((p.x - line.x1) * dx + (p.y - line.y1) * dy) / len2
        t = t.coerceIn(0f, 1f)
        return Point01(line.x1 + t * dx, line.y1 + t * dy)
    }

    /**
     * Línea Hough (θ en grados, ρ en px) recortada al marco → segmento | null.
     * Trabaja en píxeles y devuelve el segmento en coordenadas normalizadas.
     */
    private fun clipLineToFrame(thetaDeg: Float, rho: Float, w: Int, h: Int): Line01? {
        val theta = thetaDeg.toDouble() * DEG_TO_RAD
        val c = cos(theta)
        val s = sin(theta)
        // Punto base sobre la normal y dirección a lo largo de la línea.
        val px = rho * c; val py = rho * s
        // (ρcosθ, ρsinθ) is the foot of the normal from the origin, and (-sinθ, cosθ) runs along
        // the line.
        val dx = -s; val dy = c
        val eps = 1e-9
        var t0 = -1e9; var t1 = 1e9
        // This is parametric slab clipping that narrows the shared t0..t1. A direction parallel to
        // an axis keeps the line only if its origin lies within that slab.
        fun clipAxis(origin: Double, dir: Double, lo: Double, hi: Double): Boolean {
            if (abs(dir) < eps) return origin in lo..hi
            val a = (lo - origin) / dir; val b = (hi - origin) / dir
            val mn = min(a, b); val mx = max(a, b)
            if (mn > t0) t0 = mn
            if (mx < t1) t1 = mx
            return t0 <= t1
        }
        if (!clipAxis(px, dx, 0.0, (w - 1).toDouble())) return null
        if (!clipAxis(py, dy, 0.0, (h - 1).toDouble())) return null
        val x1 = px + t0 * dx; val y1 = py + t0 * dy
        val x2 = px + t1 * dx; val y2 = py + t1 * dy
        // The clip is to [0, w-1] but the division is by w, so the largest coordinate is (w-1)/w.
        return Line01(x1.toFloat() / w, y1.toFloat() / h, x2.toFloat() / w, y2.toFloat() / h)
    }

    private fun buildRuleLines(rule: CompositionRule, dominant: Line01?): List<Line01> {
        val lines = ArrayList<Line01>(5)
        fun v(x: Float) = Line01(x, 0f, x, 1f)
        fun h(y: Float) = Line01(0f, y, 1f, y)
        when (rule) {
            CompositionRule.RULE_OF_THIRDS -> {
                lines.add(v(1f / 3f)); lines.add(v(2f / 3f))
                lines.add(h(1f / 3f)); lines.add(h(2f / 3f))
            }
            CompositionRule.CENTER -> { lines.add(v(0.5f)); lines.add(h(0.5f)) }
            CompositionRule.GOLDEN_RATIO -> {
                // GOLDEN and 0.618034 add to 1, so these golden lines mirror each other about 0.5.
                val g = 0.618034f
                lines.add(v(GOLDEN)); lines.add(v(g)); lines.add(h(GOLDEN)); lines.add(h(g))
            }
            // Without a dominant line this rule draws no guides.
            CompositionRule.LEADING_LINE -> dominant?.let { lines.add(it) }
            CompositionRule.FRAME_IN_FRAME -> {
                val inset = 0.12f
                lines.add(Line01(inset, inset, 1f - inset, inset))
                lines.add(Line01(inset, 1f - inset, 1f - inset, 1f - inset))
                lines.add(Line01(inset, inset, inset, 1f - inset))
                lines.add(Line01(1f - inset, inset, 1f - inset, 1f - inset))
            }
            CompositionRule.DIAGONAL -> {
                lines.add(Line01(0f, 1f, 1f, 0f)); lines.add(Line01(0f, 0f, 1f, 1f))
            }
            CompositionRule.SYMMETRY -> { lines.add(v(0.5f)); lines.add(h(0.5f)) }
            CompositionRule.ARCHITECTURAL_PERSPECTIVE -> {
                lines.add(v(1f / 3f)); lines.add(v(2f / 3f))
            }
            CompositionRule.FOREGROUND_BACKGROUND -> {
                lines.add(h(0.66f)); lines.add(v(1f / 3f)); lines.add(v(2f / 3f))
            }
            CompositionRule.NEGATIVE_SPACE -> {
                val g = 0.618034f
                lines.add(v(GOLDEN)); lines.add(v(g)); lines.add(h(GOLDEN)); lines.add(h(g))
            }
        }
        return lines
    }

    /** Lleva un ángulo de línea al rango (-90°, 90°]. */
    private fun normalizeLineAngle(deg: Float): Float {
        // For example, 180° becomes 0° and -90° becomes 90°.
        var a = deg
        while (a > 90f) a -= 180f
        while (a <= -90f) a += 180f
        return a
    }

    /** Centro en píxeles del bin `bin` de ρ, sobre el rango [-diag, diag]. */
    private fun rhoFromBin(bin: Int, bins: Int, diag: Float): Float =
        bin.toFloat() / (bins - 1) * 2f * diag - diag

    // =======================================================================
    // Constantes
    // =======================================================================

    companion object {
        private const val DEG_TO_RAD = 0.017453292f
        private const val GOLDEN = 0.381966f
        private const val RAD_TO_DEG = 57.29578f

        private val FRAME_CENTER = Point01(0.5f, 0.5f)
        private val THIRDS_POINTS = listOf(
            Point01(1f / 3f, 1f / 3f), Point01(2f / 3f, 1f / 3f),
            Point01(1f / 3f, 2f / 3f), Point01(2f / 3f, 2f / 3f)
        )
        private val GOLDEN_POINTS = listOf(
            Point01(GOLDEN, GOLDEN), Point01(0.618034f, GOLDEN),
            Point01(GOLDEN, 0.618034f), Point01(0.618034f, 0.618034f)
        )

        /**
         * The defaults add to 1.00. Profiles may supply their own map.
         */
        val DEFAULT_WEIGHTS: Map<SubScore, Float> = mapOf(
            SubScore.PLACEMENT to 0.16f,
            SubScore.BALANCE to 0.12f,
            SubScore.COMPLETENESS to 0.12f,
            SubScore.CLUTTER to 0.12f,
            SubScore.LEVEL to 0.10f,
            SubScore.NEGATIVE_SPACE to 0.08f,
            SubScore.LIGHT to 0.12f,
            SubScore.HIERARCHY to 0.10f,
            SubScore.AESTHETICS to 0.08f
        )
    }
}
