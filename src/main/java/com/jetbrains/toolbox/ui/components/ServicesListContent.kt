/*
 * Draws one clickable row for each available service generator inside a collapsible column and
 * wires up each row's actions. Each generator's info flow is read as state, so a row redraws when
 * its name, icon or description changes. Clicking a row opens that service's overview screen, and
 * a right-click marks the row's context menu as open. A service that requires login only raises a
 * shared sign-in dialog flag; any other service logs a usage counter and then connects through the
 * service manager on the given coroutine scope.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.PointerMatcher
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerButton
import com.jetbrains.toolbox.datamodel.DataloreServiceConfig
import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.CollapsibleColumnScope

/**
 * Holds what every row needs, so that invoke takes only the column scope. The dialog flag and the
 * coroutine scope come from the caller and are shared by all rows.
 */
internal class ServicesListContent(
    private val availableServiceGenerators: List<ServiceGenerator<out ServiceInstance>>,
    private val navigator: Navigator,
    private val itemContentPadding: PaddingValues,
    private val i18n: I18n,
    private val connectServiceDialogState: MutableState<Boolean>,
    private val statisticsManager: StatisticsManager,
    private val localScope: CoroutineScope,
    private val serviceManager: ServiceManager,
) {
    /**
     * Runs with the caller's CollapsibleColumnScope as receiver, because LargeItem is called
     * inside it. Rows appear in the order of availableServiceGenerators.
     */
    @Composable
    operator fun invoke(
        collapsibleColumn: CollapsibleColumnScope,
    ) = with(collapsibleColumn) {
        availableServiceGenerators.forEach { service ->
            val serviceInfo = service.info.collectAsState().value
            // Keyed on the generator, so each row keeps its own menu flag across recompositions. A
            // different generator at the same position starts with its menu closed.
            val contextMenuExpandedState =
                remember(service) { mutableStateOf(false) }

            // Secondary mouse button opens the context menu
            val menuModifier = Modifier
                .onClick(matcher = PointerMatcher.mouse(PointerButton.Secondary)) {
                    // Only sets the flag to true. DisconnectedServiceMenu gets the same state
                    // object, so closing the menu is left to it.
                    contextMenuExpandedState.value = true
                }

            LargeItem(
                title = { ItemTitle(serviceInfo.name) },
                modifier = menuModifier,
                onClick = { navigator.navigate(Screen.ServiceOverview(service.id)) },
                contentPadding = itemContentPadding,
                actions = {
                    if (service.requiresLogin) {
                        // Sets one flag shared by all rows, so the dialog cannot tell which row's
                        // button was pressed.
                        Button(
                            i18n.tr("Sign in\u2026"),
                            onClick = {
                                connectServiceDialogState.value = true
                            },
                        )
                    } else {

                        // The counter is logged before the connect is launched, so an add is
                        // recorded even if the connect later fails.
                        Button(
                            i18n.tr("Open\u2026"),
                            onClick = {
                                statisticsManager.logger.logVararg(Fus.Counters.UI.servicesActions) {
                                    action = FusEnums.UIAction.ADD
                                    generator = FusEnums.UIGenerator.MOUSE
                                    this.service = service.fusId
                                    source = FusEnums.UISource.SERVICE_TAB
                                }
                                localScope.launch { openService(serviceManager, service) }
                            },
                        )
                    }

                    Spacer(modifier = Modifier.width(0.5.unit))
                    DisconnectedServiceMenu(serviceInfo, contextMenuExpandedState)
                },
                icon = {
                    ImageFromDataUrl(
                        serviceInfo.icon,
                        Modifier.size(it),
                        i18n.tr("{{service}} logo", "service" to serviceInfo.name),
                    )
                },
                description = {
                    Text(
                        i18n.tr(serviceInfo.description),
                    )
                },
            )
        }
    }
}

/** A service that needs no sign-in is added by connecting it with its plain configuration. */
private suspend fun openService(serviceManager: ServiceManager, service: ServiceGenerator<out ServiceInstance>) {
    // Runs in localScope, so it keeps going after recomposition but stops if that scope is
    // cancelled. Every service without login is connected with the same DataloreServiceConfig.
    serviceManager.connect(service.id, DataloreServiceConfig)
}
