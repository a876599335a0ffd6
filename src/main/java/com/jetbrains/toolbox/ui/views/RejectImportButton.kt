/*
 * Draws a close-icon button that rejects the import offered by its hint.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.gateway.images.GatewayImageKeys
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import org.jetbrains.crystal.IconButton

class RejectImportButton(
    private val hint: EnvironmentHintViewState
) {

    @Composable
    operator fun invoke() {
        IconButton(
            key = GatewayImageKeys.close,
            onClick = {
                hint.onReject()
            }
        )
    }
}
