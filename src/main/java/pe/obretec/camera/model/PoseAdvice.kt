/*
 * Lists posing and framing advice: head turns and tilt, leveling, headroom, distance, hand
 * placement and crop choice.
 */
package pe.obretec.camera.model

enum class PoseAdvice {
    TURN_HEAD_LEFT, TURN_HEAD_RIGHT,
    CHIN_UP, CHIN_DOWN,
    LEVEL_HEAD, LEVEL_SHOULDERS,
    ADD_HEADROOM, STEP_BACK, STEP_CLOSER,
    HAND_TO_JAW,
    USE_MEDIUM_CROP, USE_CLOSE_CROP, USE_FULL_CROP,
}
