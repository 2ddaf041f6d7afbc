package pe.obretec.camera.model

/** Partes del cuerpo cortadas por el borde del encuadre. */
enum class PoseIssue {
    /**
     * Entries run roughly from the head down to the ankle.
     */
    HEAD_CUT, CHIN_CUT, NECK_CUT,
    SHOULDER_CUT, WRIST_CUT, WAIST_CUT, KNEE_CUT, ANKLE_CUT,
}
