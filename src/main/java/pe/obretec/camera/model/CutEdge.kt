/*
 * Names the four frame edges: top, bottom, left and right.
 */
package pe.obretec.camera.model

enum class CutEdge { TOP, BOTTOM, LEFT, RIGHT }
