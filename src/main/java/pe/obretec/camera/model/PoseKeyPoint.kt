package pe.obretec.camera.model

/** Tipos de punto clave de la pose. */
enum class PoseKeyPoint {
    NOSE, LEFT_EYE, RIGHT_EYE, MOUTH_LEFT, MOUTH_RIGHT, CHIN, FOREHEAD,
    /**
     * HAND is a single kind, not split into left and right.
     */
    LEFT_EAR, RIGHT_EAR, LEFT_SHOULDER, RIGHT_SHOULDER, HAND,
}
