/*
 * Lists the composition rules guidance can follow, from rule of thirds to architectural
 * perspective.
 */
package pe.obretec.camera.model

enum class CompositionRule {
    RULE_OF_THIRDS,
    GOLDEN_RATIO,
    CENTER,
    SYMMETRY,
    DIAGONAL,
    LEADING_LINE,
    FRAME_IN_FRAME,
    NEGATIVE_SPACE,
    FOREGROUND_BACKGROUND,
    ARCHITECTURAL_PERSPECTIVE,
}
