package pe.obretec.camera.model

/**
 * Immutable snapshot; derive a changed guide with copy().
 */
data class PortraitGuide(
    val active: Boolean,
    val crop: CropKind,
    val recommendedCrop: CropKind,
    val cropConfidence: Float,

    val face: FacePose?,
    val shoulders: ShoulderPose?,
    val body: BodyPose?,

    val keyPoints: List<PosePoint>,            // puntos clave de la pose
    val faceOutline: List<Point01>,            // contorno facial
    val handTarget: Point01?,                  // objetivo de la mano
    val issues: List<PoseIssueAt>,             // problemas de cuadre con su lado
    val advice: List<PoseAdvice>,

    val faceBox: RectF01?,                     // bbox facial
    val personBox: RectF01?,                   // bbox persona

    val headroom: Float,
    val faceHeight: Float,
    val shoulderVisible: Boolean,
)
