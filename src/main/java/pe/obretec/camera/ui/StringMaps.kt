/*
 * Turns each model enum value into the Android string resource id the UI shows, and each hint kind
 * into a short glyph string. Every function is an exhaustive when with no else branch, so adding
 * an enum constant stops compilation until a mapping is added here. The functions hold no state
 * and can be called in any order. Callers must resolve the returned ids through resources to get
 * text.
 */
package pe.obretec.camera.ui

import androidx.annotation.StringRes
import pe.obretec.camera.R
import pe.obretec.camera.model.CompositionRule
import pe.obretec.camera.model.CropKind
import pe.obretec.camera.model.HintKind
import pe.obretec.camera.model.PoseIssue
import pe.obretec.camera.model.SceneKind
import pe.obretec.camera.model.SubScore

/** Maps composition rules to display string resources. */
@StringRes
fun ruleLabelRes(rule: CompositionRule): Int = when (rule) {
    // Each of the ten rules maps to its own label, and no two rules share a string.
    CompositionRule.RULE_OF_THIRDS -> R.string.rule_thirds
    CompositionRule.GOLDEN_RATIO -> R.string.rule_golden
    CompositionRule.CENTER -> R.string.rule_center
    CompositionRule.SYMMETRY -> R.string.rule_symmetry
    CompositionRule.DIAGONAL -> R.string.rule_diagonal
    CompositionRule.LEADING_LINE -> R.string.rule_leading
    CompositionRule.FRAME_IN_FRAME -> R.string.rule_frame
    CompositionRule.NEGATIVE_SPACE -> R.string.rule_negative
    CompositionRule.FOREGROUND_BACKGROUND -> R.string.rule_foreground
    CompositionRule.ARCHITECTURAL_PERSPECTIVE -> R.string.rule_architectural
}

@StringRes
fun subScoreLabelRes(score: SubScore): Int = when (score) {
    SubScore.PLACEMENT -> R.string.sub_placement
    SubScore.BALANCE -> R.string.sub_balance
    SubScore.COMPLETENESS -> R.string.sub_completeness
    SubScore.CLUTTER -> R.string.sub_clutter
    SubScore.LEVEL -> R.string.sub_level
    // SubScore.NEGATIVE_SPACE uses sub_negative, which is separate from the rule_negative string
    // used for CompositionRule.NEGATIVE_SPACE, so the two labels can be worded differently.
    SubScore.NEGATIVE_SPACE -> R.string.sub_negative
    SubScore.LIGHT -> R.string.sub_light
    SubScore.HIERARCHY -> R.string.sub_hierarchy
    SubScore.AESTHETICS -> R.string.sub_aesthetics
}

@StringRes
fun hintLabelRes(hint: HintKind): Int = when (hint) {
    // hintGlyph below switches over the same constants, so a new HintKind needs both a label here
    // and a glyph there.
    HintKind.MOVE_LEFT -> R.string.hint_left
    HintKind.MOVE_RIGHT -> R.string.hint_right
    HintKind.MOVE_UP -> R.string.hint_up
    HintKind.MOVE_DOWN -> R.string.hint_down
    HintKind.MOVE_CLOSER -> R.string.hint_closer
    HintKind.MOVE_FARTHER -> R.string.hint_farther
    HintKind.TILT_LEFT -> R.string.hint_tilt_left
    HintKind.TILT_RIGHT -> R.string.hint_tilt_right
    HintKind.ZOOM_IN -> R.string.hint_zoom_in
    HintKind.ZOOM_OUT -> R.string.hint_zoom_out
    HintKind.HOLD_STEADY -> R.string.hint_steady
    HintKind.TURN_LEFT -> R.string.hint_turn_left
    HintKind.TURN_RIGHT -> R.string.hint_turn_right
    HintKind.CHIN_UP -> R.string.hint_chin_up
    HintKind.CHIN_DOWN -> R.string.hint_chin_down
    HintKind.LEVEL_HEAD -> R.string.hint_level_head
    HintKind.LEVEL_SHOULDERS -> R.string.hint_level_shoulders
    HintKind.HAND_TO_JAW -> R.string.hint_hand_jaw
}

@StringRes
fun cropLabelRes(crop: CropKind): Int = when (crop) {
    // There are three crop kinds, each with a distinct label.
    CropKind.FULL_BODY -> R.string.crop_full
    CropKind.MEDIUM -> R.string.crop_medium
    CropKind.CLOSE_UP -> R.string.crop_close
}

@StringRes
fun poseIssueLabelRes(issue: PoseIssue): Int = when (issue) {
    // Each pose issue maps one to one to its own pose_cut_ string.
    PoseIssue.HEAD_CUT -> R.string.pose_cut_head
    PoseIssue.CHIN_CUT -> R.string.pose_cut_chin
    PoseIssue.NECK_CUT -> R.string.pose_cut_neck
    PoseIssue.SHOULDER_CUT -> R.string.pose_cut_shoulder
    PoseIssue.WRIST_CUT -> R.string.pose_cut_wrist
    PoseIssue.WAIST_CUT -> R.string.pose_cut_waist
    PoseIssue.KNEE_CUT -> R.string.pose_cut_knee
    PoseIssue.ANKLE_CUT -> R.string.pose_cut_ankle
}

@StringRes
fun sceneLabelRes(scene: SceneKind): Int = when (scene) {
    // Each scene kind gets one label, with no shared strings.
    SceneKind.PORTRAIT -> R.string.scene_portrait
    SceneKind.GROUP -> R.string.scene_group
    SceneKind.LANDSCAPE -> R.string.scene_landscape
    SceneKind.ARCHITECTURE -> R.string.scene_architecture
    SceneKind.FOOD -> R.string.scene_food
    SceneKind.PETS -> R.string.scene_pets
    SceneKind.PRODUCT -> R.string.scene_product
    SceneKind.NIGHT -> R.string.scene_night
    SceneKind.ARTWORK -> R.string.scene_artwork
}

/** Glyph shown for a hint kind. */
fun hintGlyph(hint: HintKind): String = when (hint) {
    // Glyphs are literal strings rather than resources, so they stay the same in every locale.
    HintKind.MOVE_LEFT -> "\u2190"
    HintKind.MOVE_RIGHT -> "\u2192"
    HintKind.MOVE_UP -> "\u2191"
    HintKind.MOVE_DOWN -> "\u2193"
    // MOVE_CLOSER and ZOOM_IN share one glyph, as do MOVE_FARTHER and ZOOM_OUT. The glyph alone
    // does not say whether to step or to zoom, and only the hintLabelRes text tells them apart.
    HintKind.MOVE_CLOSER, HintKind.ZOOM_IN -> "+"
    HintKind.MOVE_FARTHER, HintKind.ZOOM_OUT -> "\u2212"
    HintKind.TILT_LEFT -> "\u21ba"
    HintKind.TILT_RIGHT -> "\u21bb"
    HintKind.HOLD_STEADY -> "\u25ce"
    HintKind.TURN_LEFT -> "\u21b6"
    HintKind.TURN_RIGHT -> "\u21b7"
    HintKind.CHIN_UP -> "\u25b2"
    HintKind.CHIN_DOWN -> "\u25bc"
    HintKind.LEVEL_HEAD -> "\u2312"
    HintKind.LEVEL_SHOULDERS -> "\u2500"
    HintKind.HAND_TO_JAW -> "\u270b"
}
