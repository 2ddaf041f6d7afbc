package pe.obretec.camera.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import pe.obretec.camera.ui.theme.tealBright

/**
 * Text-button content: a single back chevron in the bright teal accent.
 */
object BackChevron {
  @JvmField
  val content: @Composable RowScope.() -> Unit = {
    Text(
      text = "\u2039",
      color = tealBright,
      fontSize = 28.sp
    )
  }
}
