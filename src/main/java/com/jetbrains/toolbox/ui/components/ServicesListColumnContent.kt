/*
 * Builds the services list as up to two section islands: connected services first, then a
 * collapsible "Available" section of service generators. Each section is emitted only when its
 * backing data is non-empty. The dialog states are passed down so that items can open the connect
 * or disconnect dialogs. The expanded flag of the available section is flipped here and then
 * handed to ServicesListPersistState on localScope.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.UriHandler
import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.navigation.Navigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.SectionIsland
import org.jetbrains.crystal.layout.CollapsibleColumn

internal class ServicesListColumnContent(
    private val availableServiceGenerators: List<ServiceGenerator<ServiceInstance>>,
    private val serviceInstances: State<List<ServiceInstance>>,
    private val connectedServices: List<ServiceInstance>,
    private val itemContentPadding: PaddingValues,
    private val localScope: CoroutineScope,
    private val statisticsManager: StatisticsManager,
    private val uriHandler: UriHandler,
    private val disconnectServiceDialogState: MutableState<ServiceInstance?>,
    private val i18n: I18n,
    private val availableServicesExpandedState: MutableState<Boolean>,
    private val storageManager: StorageManager,
    private val navigator: Navigator,
    private val connectServiceDialogState: MutableState<Boolean>,
    private val serviceManager: ServiceManager,
) {
    @Composable
    operator fun invoke(verticalZebra: ColumnScope) {
        // The check reads serviceInstances, which is a State, so this part recomposes when that
        // list becomes empty or non-empty. The items shown come from connectedServices, not from
        // this list.
        if (serviceInstances.value.isNotEmpty()) {
            SectionIsland {
                ServicesListConnectedItems(
                    connectedServices = connectedServices,
                    itemContentPadding = itemContentPadding,
                    localScope = localScope,
                    statisticsManager = statisticsManager,
                    uriHandler = uriHandler,
                    disconnectServiceDialogState = disconnectServiceDialogState
                )
            }
        }
        // Unlike serviceInstances, this is a plain list. The section appears or disappears only
        // when an instance built with a different list is composed.
        if (availableServiceGenerators.isNotEmpty()) {
            SectionIsland {
                // Reading the value during composition subscribes this island, so flipping it
                // below redraws the section with the new flag.
                val availableServicesExpanded = availableServicesExpandedState.value
                // Toggles the section and stores the new state in the background
                val onExpandedChange: (Boolean) -> Unit = remember(availableServicesExpandedState, localScope, storageManager) {
                    {
                        // The lambda ignores the Boolean it receives and negates the current value
                        // itself, so false becomes true whatever CollapsibleColumn passes. Because
                        // remember is keyed on the state, the scope and the storage manager, the
                        // lambda is reused until one of them changes.
                        availableServicesExpandedState.value = !availableServicesExpandedState.value
                        // The launch follows the assignment, so the coroutine starts after the new
                        // value is set. Nothing awaits it, and it lives as long as localScope
                        // does.
                        localScope.launch {
                            ServicesListPersistState(storageManager)
                        }
                    }
                }
                // The title and item content objects are created anew on every recomposition of
                // this island.
                CollapsibleColumn(
                    headerContent = ServicesListAvailableTitle(i18n),
                    label = i18n.tr("Available"),
                    expanded = availableServicesExpanded,
                    onExpandedChange = onExpandedChange,
                    content = ServicesListAvailableItems(
                        availableServiceGenerators = availableServiceGenerators,
                        navigator = navigator,
                        itemContentPadding = itemContentPadding,
                        i18n = i18n,
                        connectServiceDialogState = connectServiceDialogState,
                        statisticsManager = statisticsManager,
                        localScope = localScope,
                        serviceManager = serviceManager
                    )
                )
            }
        }
    }

}
