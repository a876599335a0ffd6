/*
 * Renders one environment hint as a row of an optional icon, the hint name and the accept/reject
 * import controls, followed by the hint's description. Each nested view is built from the same
 * hint state and invoked at once, so the column holds no state of its own.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.components.breakableStringProvider
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.layout.alignedByBaseline

class EnvironmentHintColumn(
    private val hint: EnvironmentHintViewState,
    private val i18n: I18n
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The row is at least three grid units tall even when its content is shorter; children are
        // packed toward the end edge and aligned to the top.
        Row(
            modifier = Modifier.heightIn(min = getUnit(3)),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // With no icon, both the icon and its trailing spacer are skipped, so the name starts
            // at the row's first slot.
            hint.icon?.let {
                alignedByBaseline {
                    GatewayProviderViewEnvironmentIcon(it, hint)()
                }
                Spacer(Modifier.width(getUnit(0.75)))
            }

            // The name text is laid out inside the row scope, using the provided break variants
            breakableStringProvider(hint.name) { brokenName ->
                with(GatewayProviderViewHintText(this@Row)) { this@breakableStringProvider.invoke(brokenName) }
            }

            // The import controls are wrapped in alignedByBaseline just like the icon, so both sit
            // on the same line as the name.
            alignedByBaseline {
                ImportTooltipsZebra(i18n, hint)()
            }
        }

        // This is emitted after the row closes, so it is laid out as the row's sibling rather than
        // inside it.
        EnvironmentHintDescription(hint)
    }
}
