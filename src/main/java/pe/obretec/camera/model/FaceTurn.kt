/*
 * Classifies face orientation as frontal, three-quarter or profile, with separate left and right
 * variants.
 */
package pe.obretec.camera.model

enum class FaceTurn { FRONTAL, THREE_QUARTER_LEFT, THREE_QUARTER_RIGHT, PROFILE_LEFT, PROFILE_RIGHT }
