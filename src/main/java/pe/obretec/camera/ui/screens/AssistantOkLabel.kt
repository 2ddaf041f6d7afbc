/*
 * Draws the teal, 12 sp OK label. As a RowScope extension it can only be called from inside a
 * row's content, such as a button body.
 */
package pe.obretec.camera.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import pe.obretec.camera.R
import pe.obretec.camera.ui.theme.tealBright

// Label of the assistant's OK text button.
@Composable
private fun RowScope.AssistantOkLabel() {
    Text(stringResource(R.string.common_ok), color = tealBright, fontSize = 12.sp)
}
