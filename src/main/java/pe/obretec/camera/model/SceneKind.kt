/*
 * Lists the scene categories, each with a lowercase label for lookup and a profile obtained from
 * SceneProfiles.
 */
package pe.obretec.camera.model

enum class SceneKind(val label: String) {
    PORTRAIT("portrait"),
    GROUP("group"),
    LANDSCAPE("landscape"),
    ARCHITECTURE("architecture"),
    FOOD("food"),
    PETS("pets"),
    PRODUCT("product"),
    NIGHT("night"),
    ARTWORK("artwork");

    val profile: SceneProfile get() = SceneProfiles.of(this)

    companion object {
        // Matches case-insensitively and returns null for an unknown label.
        fun fromLabel(label: String): SceneKind? =
            values().firstOrNull { it.label.equals(label, ignoreCase = true) }
    }
}
