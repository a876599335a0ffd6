/*
 * Places the accept and reject import buttons for a hint side by side, each inside a tooltip whose
 * label is translated through i18n.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import org.jetbrains.crystal.TooltipArea

class ImportTooltips(val i18n: I18n, val hint: EnvironmentHintViewState) {

    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Accept is emitted before reject, which fixes their order in the row.
        TooltipArea(i18n.tr("Accept import")) {
            GatewayProviderViewImportButton(i18n, hint)()
        }

        TooltipArea(i18n.tr("Reject import")) {
            RejectImportButton(hint)()
        }

    }
}
