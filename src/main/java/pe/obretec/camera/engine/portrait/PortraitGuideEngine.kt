/*
 * Turns one frame's normalized detections (a face box, face landmarks, a person box, per-row
 * person mask spans and optional body landmarks) into a PortraitGuide, or into null when the face
 * box is missing, invalid or too small. analyze is the only entry point. It first derives a head
 * height from the face box, because the shoulder search, the cut checks and the hand target all
 * measure distance in head heights. Shoulders come from the mask rows when a qualifying row
 * exists, and from body landmarks otherwise. The detected crop feeds the recommendation, the cut
 * checks, the hand target and the advice, and no state is kept between calls.
 */
package pe.obretec.camera.engine.portrait

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.max
import pe.obretec.camera.model.BodyPose
import pe.obretec.camera.model.CropKind
import pe.obretec.camera.model.CutEdge
import pe.obretec.camera.model.FacePose
import pe.obretec.camera.model.FaceTurn
import pe.obretec.camera.model.Point01
import pe.obretec.camera.model.PortraitGuide
import pe.obretec.camera.model.PoseAdvice
import pe.obretec.camera.model.PoseIssue
import pe.obretec.camera.model.PoseIssueAt
import pe.obretec.camera.model.PoseKeyPoint
import pe.obretec.camera.model.PosePoint
import pe.obretec.camera.model.RectF01
import pe.obretec.camera.model.RowSpan
import pe.obretec.camera.model.ShoulderPose

/**
 * De los landmarks detectados en cada frame deriva la guía de retrato:
 * hombros (desde la máscara de persona o la pose corporal), orientación de
 * cara (yaw/pitch/roll), encuadre detectado y recomendado, cortes anatómicos
 * y consejos.
 *
 * Sin cámara, API ni GPU. Opera sobre geometría normalizada (0..1).
 */
class PortraitGuideEngine {

    fun analyze(
        face: RectF01?,
        landmarks: List<Point01>,
        person: RectF01?,
        maskRows: List<RowSpan>,
        frameAspect: Float = 4f / 3f,
        bodyLandmarks: List<Point01> = emptyList(),
    ): PortraitGuide? {
        // Faces under 1% of frame height are rejected, since every later threshold scales with
        // face size.
        if (face == null || !face.isValid() || face.height < 0.01f) return null

        // Example: a face height of 0.20 gives a head height of 0.244. The 0.02 floor keeps the
        // head unit from collapsing to zero.
        val headHeight = (face.height * HEAD_TO_FACE).coerceAtLeast(0.02f)
        // Orientation needs the full landmark set. With fewer points facePose is null, and advice
        // then adds no head corrections.
        val facePose = if (landmarks.size >= MIN_LANDMARKS) facePose(landmarks, face) else null
        val bodyPose = bodyPose(bodyLandmarks)
        // Shoulders from the mask win. Body-pose shoulders are used only when detectShoulders
        // returns null.
        val shoulders = detectShoulders(face, person, maskRows, headHeight, frameAspect)
            ?: bodyPose?.let { shoulderPose(it) }
        val detectedCrop = classifyCrop(face, person)
        val recommendedCrop = recommendCrop(detectedCrop, face, person)
        // Headroom is simply the normalized gap from the frame top to the face top.
        val headroom = face.top
        val handTarget = handTarget(face, headHeight, detectedCrop)
        val issues = anatomicalIssues(face, person, shoulders, detectedCrop, headHeight)
        val advice = advice(facePose, shoulders, detectedCrop, recommendedCrop, face, headroom)
        val keyPoints = keyPoints(landmarks, shoulders, handTarget)

        return PortraitGuide(
            active = true,
            crop = detectedCrop,
            recommendedCrop = recommendedCrop,
            cropConfidence = if (person != null) 0.92f else 0.55f,
            face = facePose,
            shoulders = shoulders,
            body = bodyPose,
            keyPoints = keyPoints,
            faceOutline = faceOutline(landmarks),
            handTarget = handTarget,
            issues = issues,
            advice = advice,
            faceBox = face,
            personBox = person,
            headroom = headroom,
            faceHeight = face.height,
            shoulderVisible = shoulders != null,
        )
    }

    private fun bodyPose(landmarks: List<Point01>): BodyPose? {
        // The size gate ensures that every body index read below, up to 28, is within the list.
        if (landmarks.size < MIN_BODY_LANDMARKS) return null
        val left = landmarks.getOrNull(BODY_LEFT_SHOULDER)
        val right = landmarks.getOrNull(BODY_RIGHT_SHOULDER)
        val leftHip = landmarks.getOrNull(BODY_LEFT_HIP)
        val rightHip = landmarks.getOrNull(BODY_RIGHT_HIP)
        if (left == null || right == null) return null

        // The box encloses all body landmarks and is clamped to the unit square. If clamping
        // leaves it invalid, no body pose is reported.
        val box = RectF01(
            left = landmarks.minOf { it.x },
            top = landmarks.minOf { it.y },
            right = landmarks.maxOf { it.x },
            bottom = landmarks.maxOf { it.y },
        ).clampToUnit()
        if (!box.isValid()) return null
        val shoulderAngle = tilt(left, right)
        val hipAngle = if (leftHip != null && rightHip != null) tilt(leftHip, rightHip) else 0f
        val lowerBody = landmarks.getOrNull(BODY_LEFT_KNEE) != null &&
            landmarks.getOrNull(BODY_RIGHT_KNEE) != null &&
            landmarks.getOrNull(BODY_LEFT_ANKLE) != null &&
            landmarks.getOrNull(BODY_RIGHT_ANKLE) != null
        // fullVisible also requires the body box to start above 0.35 and end below 0.92 of frame
        // height.
        return BodyPose(
            box = box,
            shoulderTiltDeg = shoulderAngle,
            hipTiltDeg = hipAngle,
            landmarkCount = landmarks.size,
            fullVisible = lowerBody && box.bottom > 0.92f && box.top < 0.35f,
            leftShoulder = left,
            rightShoulder = right,
            leftHip = leftHip,
            rightHip = rightHip,
        )
    }

    /**
     * Returns the angle in degrees of the line from left to right, positive when right sits lower
     * because y grows downward. Example: dx 0.2 and dy 0.02 give about 5.7°. Near-vertical lines
     * return 0 instead of ±90, and the result is clamped to ±60.
     */
    private fun tilt(left: Point01, right: Point01): Float {
        val dx = right.x - left.x
        val dy = right.y - left.y
        if (abs(dx) < 0.0001f) return 0f
        return (atan2(dy.toDouble(), dx.toDouble()) * 180.0 / PI).toFloat().coerceIn(-60f, 60f)
    }

    /**
     * Shoulder width is the horizontal distance between the two shoulder points. Without a left
     * shoulder, the top corners of the body box stand in.
     */
    private fun shoulderPose(body: BodyPose): ShoulderPose {
        val left = body.leftShoulder ?: return ShoulderPose(
            Point01(body.box.left, body.box.top),
            Point01(body.box.right, body.box.top),
            body.shoulderTiltDeg,
            body.box.width,
        )
        val right = body.rightShoulder ?: left
        return ShoulderPose(left, right, body.shoulderTiltDeg, abs(right.x - left.x))
    }

    // ─── Orientación de cara desde los 468 landmarks ─────────────────────

    private fun facePose(landmarks: List<Point01>, face: RectF01): FacePose? {
        val nose = landmarks.getOrNull(NOSE_TIP) ?: return null
        val rightEye = landmarks.getOrNull(RIGHT_EYE) ?: return null
        val leftEye = landmarks.getOrNull(LEFT_EYE) ?: return null
        val chin = landmarks.getOrNull(CHIN) ?: return null

        // Midpoint between the two eye landmarks, the origin for both yaw and pitch.
        val eyeMid = Point01((rightEye.x + leftEye.x) * 0.5f, (rightEye.y + leftEye.y) * 0.5f)
        val width = face.width.coerceAtLeast(0.02f)

        // Yaw is the nose's horizontal offset from the eye midpoint in face widths, times 90.
        // Example: an offset of 0.03 on a 0.15-wide face gives 0.2, so 18°, which is
        // THREE_QUARTER_LEFT.
        val yaw = (((nose.x - eyeMid.x) / width) * 90f).coerceIn(-85f, 85f)
        val verticalSpan = (chin.y - eyeMid.y).coerceAtLeast(0.02f)
        // Pitch is the nose's drop as a fraction of the eye-to-chin span, minus the frontal ratio,
        // times 90. Example: a ratio of 0.75 gives 0.20 × 90 = 18°, exactly at the CHIN_UP
        // threshold, which needs more than 18.
        val pitch = ((((nose.y - eyeMid.y) / verticalSpan) - FRONTAL_NOSE_RATIO) * 90f)
            .coerceIn(-45f, 45f)
        // Roll is measured from the right-eye landmark to the left-eye landmark.
        val roll = tilt(rightEye, leftEye)

        // The ±40 tests must come before ±10. Otherwise every profile would be classified as
        // three-quarter.
        val turn = when {
            yaw > 40f -> FaceTurn.PROFILE_LEFT
            yaw > 10f -> FaceTurn.THREE_QUARTER_LEFT
            yaw < -40f -> FaceTurn.PROFILE_RIGHT
            yaw < -10f -> FaceTurn.THREE_QUARTER_RIGHT
            else -> FaceTurn.FRONTAL
        }
        return FacePose(
            yawDeg = yaw,
            pitchDeg = pitch,
            rollDeg = roll,
            turn = turn,
            eyeMid = eyeMid,
            chin = chin,
            confidence = 1f,
        )
    }

    // ─── Encuadre detectado ──────────────────────────────────────────────

    private fun classifyCrop(face: RectF01, person: RectF01?): CropKind {
        val faceSize = face.height
        val personSize = if (person != null) person.height else 0f
        // bottomCut means the person starts near the top edge but stops short of the bottom edge.
        val bottomCut = person != null && person.bottom < 0.985f && person.top < 0.06f
        // The first matching branch wins, so a face of 0.22 or more is CLOSE_UP whatever the
        // person box says. Example: a face of 0.10 with a 0.90-tall person starting at 0.05
        // matches the FULL_BODY branch before the MEDIUM test is reached.
        return when {
            faceSize >= 0.22f -> CropKind.CLOSE_UP
            person != null && personSize >= 0.85f && person.top < 0.08f && faceSize <= 0.12f ->
                CropKind.FULL_BODY
            bottomCut && personSize >= 0.78f && faceSize <= 0.11f -> CropKind.FULL_BODY
            // Without a person box personSize is 0, so only a face of at least 0.09 yields MEDIUM
            // here.
            faceSize >= 0.09f || personSize >= 0.42f -> CropKind.MEDIUM
            person != null && personSize >= 0.62f -> CropKind.MEDIUM
            else -> CropKind.FULL_BODY
        }
    }

    /** Encuadre sugerido a partir del detectado y del tamaño de cara y persona. */
    private fun recommendCrop(current: CropKind, face: RectF01, person: RectF01?): CropKind {
        // A tall person who does not reach the bottom edge, with a small face, gets a MEDIUM
        // recommendation whatever the detected crop.
        if (person != null && person.height >= 0.80f && person.bottom < 0.985f && face.height < 0.075f) {
            return CropKind.MEDIUM
        }
        if (face.height > 0.30f) return CropKind.CLOSE_UP
        // Example: detected MEDIUM with a face of 0.05 becomes CLOSE_UP. In every other case the
        // detected crop is returned, and advice then adds no crop change.
        return if (current == CropKind.MEDIUM && face.height < 0.055f) CropKind.CLOSE_UP else current
    }

    // ─── Anatomía: hombros desde la silueta real ─────────────────────────

    /**
     * Busca bajo la barbilla la primera fila de la máscara de persona más ancha
     * que la cara; el borde superior de la silueta en cada extremo = hombro visible.
     * Devuelve null si no hay tal fila.
     */
    private fun detectShoulders(
        face: RectF01,
        person: RectF01?,
        rows: List<RowSpan>,
        headHeight: Float,
        frameAspect: Float,
    ): ShoulderPose? {
        // Rows index the frame from top to bottom, with row i covering y from i/n to (i+1)/n. At
        // least 8 rows and a person box are required.
        if (rows.size < 8 || person == null) return null
        val n = rows.size
        // Franja horizontal donde deberían vivir los hombros (bajo la barbilla).
        val shoulderTop = face.bottom + headHeight * 0.10f
        val shoulderBottom = face.bottom + headHeight * 0.95f
        // Example: with n = 100, a face bottom of 0.50 and a head height of 0.244, the band spans
        // y 0.524..0.732, which is rows 52..73.
        val startRow = (shoulderTop * n).toInt().coerceIn(0, n - 1)
        val endRow = (shoulderBottom * n).toInt().coerceIn(0, n - 1)
        if (endRow <= startRow) return null

        // Primera fila (hacia abajo) con ancho de hombros.
        val minShoulderWidth = max(face.width * 1.25f, 0.16f)
        var chosenRow = -1
        for (row in startRow..endRow) {
            val span = rows[row]
            if (!span.isValid || span.width < minShoulderWidth) continue
            // Los hombros deben cubrir al menos el ancho de la cara por ambos lados.
            val crossesFace =
                span.left < face.left + face.width * 0.06f && span.right > face.right - face.width * 0.06f
            if (crossesFace) { chosenRow = row; break }
        }
        if (chosenRow < 0) return null

        val span = rows[chosenRow]
        // Each shoulder point sits 12% of the span width inside its end of the chosen row.
        val inset = 0.12f
        val leftX = (span.left + span.width * inset).coerceIn(0f, 1f)
        val rightX = (span.right - span.width * inset).coerceIn(0f, 1f)

        // Para cada hombro, el borde superior es la fila más alta de la silueta en su X.
        val leftTopRow = topMostRowContaining(rows, leftX, startRow, endRow) ?: chosenRow
        val rightTopRow = topMostRowContaining(rows, rightX, startRow, endRow) ?: chosenRow
        // Taking the row centre converts the row index back to a normalized y.
        val leftY = (leftTopRow + 0.5f) / n
        val rightY = (rightTopRow + 0.5f) / n

        // Ángulo: corrige el aspecto del frame.
        val dx = (rightX - leftX) / frameAspect.coerceAtLeast(0.2f)
        val angle = if (abs(dx) < 0.0001f) 0f else
            (atan2((rightY - leftY).toDouble(), dx.toDouble()) * 180.0 / PI).toFloat()
                .coerceIn(-35f, 35f)
        return ShoulderPose(Point01(leftX, leftY), Point01(rightX, rightY), angle, span.width)
    }

    /**
     * Returns the first row from `from` to `to` whose valid span covers x, or null if no row does.
     */
    private fun topMostRowContaining(rows: List<RowSpan>, x: Float, from: Int, to: Int): Int? {
        for (row in from..to) {
            val span = rows[row]
            if (span.isValid && x >= span.left && x <= span.right) return row
        }
        return null
    }

    // ─── Cortes anatómicos y consejos ────────────────────────────────────

    private fun anatomicalIssues(
        face: RectF01,
        person: RectF01?,
        shoulders: ShoulderPose?,
        crop: CropKind,
        headHeight: Float,
    ): List<PoseIssueAt> {
        val issues = ArrayList<PoseIssueAt>(4)
        // Un solo aviso por tipo de corte: se conserva el primero.
        fun add(issue: PoseIssue, edge: CutEdge, at: Float) {
            // Only one warning per issue type is kept. If both shoulders are cut, only the LEFT
            // edge is reported.
            if (issues.none { it.issue == issue }) issues += PoseIssueAt(issue, edge, at)
        }
        val chinY = face.bottom
        // Without a person box the bottom defaults to 1.2, which makes personAtBottom true. A
        // missing shoulder pose likewise puts shoulderY at 1.2, below the frame.
        val personBottom = person?.bottom ?: 1.2f
        val closeUp = crop == CropKind.CLOSE_UP
        val shoulderY = shoulders?.let { (it.left.y + it.right.y) * 0.5f } ?: 1.2f
        // 1) Cabeza cortada: recorte checado a golpe de "ya no hay margen arriba".
        if (face.top <= 0.015f && !closeUp) {
            add(PoseIssue.HEAD_CUT, CutEdge.TOP, 0f)
        }
        // Barbilla cortada: el borde inferior de la cara toca el del frame.
        if (chinY >= 0.985f) {
            add(PoseIssue.CHIN_CUT, CutEdge.BOTTOM, 1f)
        }

        // Los cortes inferiores solo cuentan si la persona llega al borde inferior.
        val personAtBottom = personBottom >= 0.985f && !closeUp
        // 2) Cuello cortado: el cuello (0.3 cabezas bajo la barbilla) quedó bajo el borde.
        if (personAtBottom && chinY <= 1f && 1f <= chinY + headHeight * 0.30f && shoulderY > 0.99f) {
            add(PoseIssue.NECK_CUT, CutEdge.BOTTOM, 1f)
        }
        // 3) Manos cortadas: línea de manos (~3.05 cabezas bajo la barbilla) cerca del borde.
        val handLine = chinY + headHeight * 3.05f
        // Example: with the chin at 0.40 and a head of 0.20, the hand line is at 1.01. Since |1 −
        // 1.01| = 0.01 ≤ 0.02, WRIST_CUT is flagged.
        if (personAtBottom && abs(1f - handLine) <= headHeight * 0.10f) {
            add(PoseIssue.WRIST_CUT, CutEdge.BOTTOM, 1f)
        }
        // 4) Cintura cortada: línea de cintura (~2.1 cabezas) cerca del borde.
        if (personAtBottom && crop == CropKind.MEDIUM) {
            val waistLine = chinY + headHeight * 2.10f
            // The waist tolerance is narrower than the others at 0.045 head heights, and is
            // checked only for MEDIUM crops.
            if (abs(1f - waistLine) <= headHeight * 0.045f) {
                add(PoseIssue.WAIST_CUT, CutEdge.BOTTOM, 1f)
            }
        }
        if (personAtBottom) {
            // 5) Rodillas: línea de rodillas (~4.55 cabezas) cerca del borde.
            val kneeLine = chinY + headHeight * 4.55f
            if (abs(1f - kneeLine) <= headHeight * 0.12f) {
                add(PoseIssue.KNEE_CUT, CutEdge.BOTTOM, 1f)
            }
            // 6) Tobillos: 6.55 cabezas bajo la barbilla es el cálculo anatómico base.
            val ankleLine = chinY + headHeight * 6.55f
            if (abs(1f - ankleLine) <= headHeight * 0.10f) {
                add(PoseIssue.ANKLE_CUT, CutEdge.BOTTOM, 1f)
            }
        }
        // 7/8) Hombros cortados en los bordes laterales del recorte.
        if (shoulders != null) {
            // Without a person box the edges default to 0 and 1, so only the shoulder positions
            // decide.
            val leftEdge = person?.left ?: 0f
            val rightEdge = person?.right ?: 1f
            if (leftEdge <= 0.02f && shoulders.left.x <= 0.10f) {
                add(PoseIssue.SHOULDER_CUT, CutEdge.LEFT, shoulders.left.y)
            }
            if (rightEdge >= 0.98f && shoulders.right.x >= 0.90f) {
                add(PoseIssue.SHOULDER_CUT, CutEdge.RIGHT, shoulders.right.y)
            }
        }
        return issues
    }

    private fun advice(
        face: FacePose?,
        shoulders: ShoulderPose?,
        detected: CropKind,
        recommended: CropKind,
        faceBox: RectF01,
        headroom: Float,
    ): List<PoseAdvice> {
        val out = ArrayList<PoseAdvice>(6)
        if (face != null) {
            // Positive yaw, meaning the nose is right of the eye midpoint in the image, asks the
            // subject to turn left, and negative yaw to turn right.
            if (face.yawDeg > 45f) out += PoseAdvice.TURN_HEAD_LEFT
            if (face.yawDeg < -45f) out += PoseAdvice.TURN_HEAD_RIGHT
            if (abs(face.rollDeg) > 8f) out += PoseAdvice.LEVEL_HEAD
            if (face.pitchDeg > 18f) out += PoseAdvice.CHIN_UP
            if (face.pitchDeg < -18f) out += PoseAdvice.CHIN_DOWN
        }
        if (shoulders != null && abs(shoulders.angleDeg) > 6f) out += PoseAdvice.LEVEL_SHOULDERS
        if (headroom < 0.04f && detected != CropKind.CLOSE_UP) out += PoseAdvice.ADD_HEADROOM
        // Crop advice is added only when the recommendation differs from the detected crop.
        when (recommended) {
            CropKind.MEDIUM -> if (detected != CropKind.MEDIUM) out += PoseAdvice.USE_MEDIUM_CROP
            CropKind.CLOSE_UP -> if (detected != CropKind.CLOSE_UP) out += PoseAdvice.USE_CLOSE_CROP
            CropKind.FULL_BODY -> if (detected != CropKind.FULL_BODY) out += PoseAdvice.USE_FULL_CROP
        }
        // Acércate si la cara se ve pequeña para el encuadre detectado.
        when {
            detected == CropKind.CLOSE_UP && faceBox.height < 0.18f -> out += PoseAdvice.STEP_CLOSER
            detected == CropKind.MEDIUM && faceBox.height < 0.07f -> out += PoseAdvice.STEP_CLOSER
            detected == CropKind.FULL_BODY && faceBox.height < 0.045f -> out += PoseAdvice.STEP_CLOSER
        }
        // La guía de mano a la mandíbula solo fuera del cuerpo entero y si quedan
        // pocos consejos.
        if (detected != CropKind.FULL_BODY && out.size < 4) {
            out += PoseAdvice.HAND_TO_JAW
        }
        // Duplicates are removed and at most five entries are kept in insertion order, so head,
        // shoulder and headroom advice come ahead of crop, step-closer and hand advice.
        return out.distinct().take(5)
    }

    /**
     * Returns no target for full-body crops, which matches advice skipping HAND_TO_JAW there.
     */
    private fun handTarget(face: RectF01, headHeight: Float, crop: CropKind): Point01? {
        if (crop == CropKind.FULL_BODY) return null
        // Junto a la mandíbula, del lado izquierdo de la cara.
        val x = (face.left - face.width * 0.12f).coerceIn(0.03f, 0.97f)
        val handY = (face.bottom - headHeight * 0.02f).coerceIn(0.03f, 0.97f)
        return Point01(x, handY)
    }

    // ─── Puntos útiles ───────────────────────────────────────────────────

    private fun keyPoints(
        lm: List<Point01>,
        shoulders: ShoulderPose?,
        handTarget: Point01?,
    ): List<PosePoint> {
        val out = ArrayList<PosePoint>(14)
        // Null points and points outside the unit square are dropped, so the list can be shorter
        // than the keys requested.
        fun add(key: PoseKeyPoint, p: Point01?) {
            if (p == null) return
            if (p.x in 0f..1f && p.y in 0f..1f) out += PosePoint(key, p)
        }
        add(PoseKeyPoint.NOSE, lm.getOrNull(NOSE_TIP))
        add(PoseKeyPoint.LEFT_EYE, lm.getOrNull(LEFT_EYE))
        add(PoseKeyPoint.RIGHT_EYE, lm.getOrNull(RIGHT_EYE))
        add(PoseKeyPoint.MOUTH_LEFT, lm.getOrNull(MOUTH_LEFT))
        add(PoseKeyPoint.MOUTH_RIGHT, lm.getOrNull(MOUTH_RIGHT))
        add(PoseKeyPoint.CHIN, lm.getOrNull(CHIN))
        add(PoseKeyPoint.FOREHEAD, lm.getOrNull(FOREHEAD))
        // The ear keys are filled from the temple landmark indices.
        add(PoseKeyPoint.LEFT_EAR, lm.getOrNull(LEFT_TEMPLE))
        add(PoseKeyPoint.RIGHT_EAR, lm.getOrNull(RIGHT_TEMPLE))
        shoulders?.let {
            add(PoseKeyPoint.LEFT_SHOULDER, it.left)
            add(PoseKeyPoint.RIGHT_SHOULDER, it.right)
        }
        add(PoseKeyPoint.HAND, handTarget)
        return out
    }

    private fun faceOutline(lm: List<Point01>): List<Point01> {
        if (lm.size < MIN_LANDMARKS) return emptyList()
        // Points follow the order of FACE_OVAL. With at least 468 landmarks every listed index
        // exists, so all 36 points are returned.
        return FACE_OVAL.asList().mapNotNull { lm.getOrNull(it) }
    }

    /**
     * The integer constants are indices into the face-landmark and body-landmark lists passed to
     * analyze.
     */
    companion object {
        private const val NOSE_TIP = 1
        private const val FOREHEAD = 10
        private const val CHIN = 199
        private const val LEFT_EYE = 263
        private const val RIGHT_EYE = 33
        private const val LEFT_TEMPLE = 356
        private const val RIGHT_TEMPLE = 127
        private const val MOUTH_LEFT = 291
        private const val MOUTH_RIGHT = 61
        private const val BODY_LEFT_SHOULDER = 11
        private const val BODY_RIGHT_SHOULDER = 12
        private const val BODY_LEFT_HIP = 23
        private const val BODY_RIGHT_HIP = 24
        private const val BODY_LEFT_KNEE = 25
        private const val BODY_RIGHT_KNEE = 26
        private const val BODY_LEFT_ANKLE = 27
        private const val BODY_RIGHT_ANKLE = 28
        /**
         * This minimum gates both facePose and faceOutline, and the body minimum gates bodyPose.
         */
        private const val MIN_LANDMARKS = 468
        private const val MIN_BODY_LANDMARKS = 29

        // Reposo frente-cámara de `nose / (chin - eyeMid)`: la altura de la nariz
        // cae ~0.55 del camino desde los ojos a la barbilla.
        private const val FRONTAL_NOSE_RATIO = 0.55f

        // Cabeza anatómica: barbilla hasta cima del cráneo mide aprox. 1.22 veces
        // la caja facial.
        private const val HEAD_TO_FACE = 1.22f

        private val FACE_OVAL = intArrayOf(
            10, 338, 297, 332, 284, 251, 389, 356, 454, 323, 361, 288,
            397, 365, 379, 378, 400, 377, 152, 148, 176, 149, 150, 136,
            172, 58, 132, 93, 234, 127, 162, 21, 54, 103, 67, 109,
        )
    }
}
