@file:JvmName("GatewayProviderViewKt")

package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.onClick
import androidx.compose.foundation.PointerMatcher
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.text.font.FontWeight
import com.jetbrains.toolbox.gateway.GatewayUiDialogsHandler
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.MORE_ICON_SIZE
import com.jetbrains.toolbox.ui.components.gateway.animatedBorder
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.islandCornerRadius
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.CollapsibleColumn
import org.jetbrains.crystal.testing.LocalTestingEnvironment
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Shows the new-environment form as a collapsible Island. onInit and onDispose are passed
 * unchanged to the form body.
 */
@Composable
internal fun CollapsibleNewEnvironmentForm(
    viewModel: GatewayUiPageViewModel,
    providerViewModel: DevEnvironmentProviderViewModel,
    dialogsHandler: GatewayUiDialogsHandler,
    coroutineScope: CoroutineScope,
    extendedBusyState: Boolean,
    onCancel: () -> Unit,
    onInit: (() -> Unit)? = null,
    onDispose: (() -> Unit)? = null
) {
    val isTestingEnvironment = LocalTestingEnvironment.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val pageWrapper = viewModel.pageWrapper

    // Collected as state so that a change in either busy flag recomposes the form.
    val isBusyState = pageWrapper.form.isBusy.collectAsState()
    val isBusyCreatingNewEnvironmentState = pageWrapper.form.isBusyCreatingNewEnvironment.collectAsState()

    // Busy if any of the three flags is set, e.g. only isBusyCreatingNewEnvironment true still
    // counts. In a testing environment it is always false, so the animated border never shows and
    // the column stays enabled there.
    val isBusy = (isBusyState.value || isBusyCreatingNewEnvironmentState.value || extendedBusyState) && !isTestingEnvironment
    // Remembered across recompositions. A secondary click sets it to true, and CollapsibleFormMenu
    // receives the same state holder.
    val contextMenuExpandedState = remember { mutableStateOf(false) }
    val providerViewState = providerViewModel.state.collectAsState()

    Island(
        // A secondary (right) click opens the form's context menu
        modifier = (if (isBusy) Modifier.animatedBorder(islandCornerRadius) else Modifier)
            .onClick(
                matcher = PointerMatcher.mouse(PointerButton.Secondary),
                onClick = remember { { contextMenuExpandedState.value = true } }
            )
    ) {
        val accountDropdownField = providerViewState.value.accountDropdownField
        // The context menu content is sized to the more-icon size.
        val customContentHeight = MORE_ICON_SIZE
        val title by pageWrapper.title.collectAsState()
        // The column is enabled only when the provider allows a new environment and nothing is
        // busy. onClick is remembered per providerViewModel, so a different view model gets a
        // fresh toggle lambda.
        CollapsibleColumn(
            text = { CollapsibleFormTitle(i18n = i18n, title = title) },
            labelText = title.localize(i18n),
            enabled = providerViewState.value.canCreateNewEnvironment && !isBusy,
            expandedState = providerViewState.value.newEnvironmentPageExpanded,
            onClick = remember(providerViewModel) { { providerViewModel.toggleNewEnvironmentForm() } },
            labelContentPadding = PaddingValues(1.unit, 0.5.unit, 0.5.unit, 0.5.unit),
            labelTextColor = CrystalPalette.General.primaryText.current,
            labelTextStyle = MaterialTheme.typography.body1.copy(fontWeight = FontWeight.Bold),
            contextMenuComposable = {
                CollapsibleFormMenu(
                    formField = accountDropdownField,
                    i18n = i18n,
                    contextMenuContentSize = customContentHeight,
                    contextMenuExpanded = contextMenuExpandedState,
                    state = providerViewState,
                )
            },
            content = {
                CollapsibleFormBody(
                    viewModel = viewModel,
                    coroutineScope = coroutineScope,
                    providerViewModel = providerViewModel,
                    navigator = navigator,
                    dialogsHandler = dialogsHandler,
                    onCancel = onCancel,
                    extendedBusyState = extendedBusyState,
                    onInit = onInit,
                    onDispose = onDispose,
                )
            },
        )
    }
}
