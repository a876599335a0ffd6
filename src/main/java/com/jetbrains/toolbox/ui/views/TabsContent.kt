/*
 * Renders an Island whose content is TabsContentBody, built from an environment view model, a
 * mutable highlight target and two nullable state holders for settings and self-update models. The
 * Compose runtime calls invoke with a Composer. When nothing changed, the group is skipped.
 * Otherwise the four values go unchanged into a remembered composable lambda that is passed to the
 * Island, with optional trace events around the work.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.ComposableLambdaKt

import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

import kotlin.Function2
import kotlin.Unit

import org.jetbrains.crystal.IslandKt
import org.jetbrains.crystal.animations.HighlightTarget

/**
 * The four fields are only forwarded to TabsContentBody on each composition that is not skipped.
 */
internal class TabsContent(
    private val environmentViewModel: DevEnvironmentViewModel,
    private val highlightedElement: MutableState<HighlightTarget?>,
    private val settingsModelDelegate: State<SettingsViewModel?>,
    private val selfUpdatesModelDelegate: State<SelfUpdateViewModel?>
) : Function2<Composer, Int, Unit> {
    override fun invoke(`$composer`: Composer, `$changed`: Int) {
        ComposerKt.sourceInformation(`$composer`, "C379@16561L43,379@16527L77:GatewayEnvironmentView.kt#ikvrdg")
        // When the change bits show no new input and the composer is skipping, the previously
        // emitted island stays as it is and nothing below runs.
        if ((`$changed` and 3) == 2 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            // Trace start and end are each guarded by the same check, so they stay paired.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -486439500,
                    `$changed`,
                    -1,
                    "com.jetbrains.toolbox.ui.views.GatewayEnvironmentView.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GatewayEnvironmentView.kt:379)"
                )
            }
            val padding = PaddingKt.`PaddingValues_YgX7TsA$default`(0.0f, 0.0f, 3, null)
            // rememberComposableLambda keeps one lambda instance across recompositions and gives
            // it the newly built TabsContentBody, so the Island sees a stable content parameter.
            IslandKt.Island_FHprtrg(
                null,
                padding,
                null,
                null,
                0L,
                ComposableLambdaKt.rememberComposableLambda(
                    -427549962,
                    true,
                    TabsContentBody(
                        environmentViewModel,
                        highlightedElement,
                        settingsModelDelegate,
                        selfUpdatesModelDelegate
                    ),
                    `$composer`,
                    54
                ),
                `$composer`,
                196656,
                29
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        }
    }
}
