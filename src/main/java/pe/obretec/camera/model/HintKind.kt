/*
 * Lists every instruction guidance can give, covering camera moves, tilt, zoom, holding steady,
 * head turns, levelling and hand placement.
 */
package pe.obretec.camera.model

enum class HintKind {
    MOVE_LEFT, MOVE_RIGHT, MOVE_UP, MOVE_DOWN, MOVE_CLOSER, MOVE_FARTHER, TILT_LEFT, TILT_RIGHT, ZOOM_IN, ZOOM_OUT, HOLD_STEADY,
    TURN_LEFT, TURN_RIGHT, CHIN_UP, CHIN_DOWN, LEVEL_HEAD,
    LEVEL_SHOULDERS, HAND_TO_JAW,
}
