/*
 * Wraps the accept/reject tooltips in a HorizontalZebra with a one-unit argument, passing the
 * zebra's receiver on as the RowScope those tooltips expect.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.layout.HorizontalZebra

class ImportTooltipsZebra(val i18n: I18n, val hint: EnvironmentHintViewState) {

    @Composable
    operator fun invoke() {
        HorizontalZebra(getUnit(1)) {
            ImportTooltips(i18n, hint)(this)
        }
    }
}
