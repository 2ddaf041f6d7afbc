/*
 * The nine weighted sub-scores, which SceneProfiles uses as weight-map keys.
 */
package pe.obretec.camera.model

enum class SubScore { PLACEMENT, BALANCE, COMPLETENESS, CLUTTER, LEVEL, NEGATIVE_SPACE, LIGHT, HIERARCHY, AESTHETICS }
