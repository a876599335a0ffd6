/*
 * Renders a collapsible card for creating a new environment on a provider's page. The header holds
 * the bold title and a menu, and the body holds the Gateway form's description, fields and
 * actions. Whether the card is expanded lives in the provider view model's state, and changes go
 * through toggleNewEnvironmentForm. Both the header and the form's close-page request use that
 * path. One shared menu flag lets a secondary click on the card open the same menu as the icon.
 */
@file:JvmName("GatewayProviderViewKt")
@file:JvmMultifileClass

package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.onClick
import androidx.compose.foundation.PointerMatcher
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.components.AccountDropdownField
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.components.MoreIcon
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.viewmodel.ProviderViewState
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator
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
    // When this is true, isBusy is always false, so the border never animates and enabled depends
    // only on canCreateNewEnvironment.
    val isTestingEnvironment = LocalTestingEnvironment.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val pageWrapper = viewModel.pageWrapper

    // collectAsState subscribes to the form's flows, so a change in either busy flag recomposes
    // the card.
    val isBusyState = pageWrapper.form.isBusy.collectAsState()
    val isBusyCreatingNewEnvironmentState = pageWrapper.form.isBusyCreatingNewEnvironment.collectAsState()

    // Any one of the three flags makes the card busy outside a testing environment. For example,
    // isBusy false, isBusyCreatingNewEnvironment true and extendedBusyState false gives true.
    val isBusy = (isBusyState.value || isBusyCreatingNewEnvironmentState.value || extendedBusyState) && !isTestingEnvironment
    // Remembered so the open flag survives recomposition. The same state object goes to the
    // Island's secondary-click handler and to Menu, so both open one menu.
    val contextMenuExpandedState = remember { mutableStateOf(false) }
    // Collected as State so that CollapsibleFormMenu can read the provider state's latest value
    // itself.
    val providerViewState = providerViewModel.state.collectAsState()

    Island(
        // A secondary (right) click opens the form's context menu
        modifier = (if (isBusy) Modifier.animatedBorder(islandCornerRadius) else Modifier)
            .onClick(
                matcher = PointerMatcher.mouse(PointerButton.Secondary),
                onClick = remember { { contextMenuExpandedState.value = true } }
            )
    ) {
        // Read on every recomposition and may be null, in which case the menu gets no account
        // section.
        val accountDropdownField = providerViewState.value.accountDropdownField
        // The menu is sized to the icon's height, so the header row stays as tall as the icon.
        val customContentHeight = MORE_ICON_SIZE
        // Delegated with by, so title is always the latest value from the page wrapper.
        val title by pageWrapper.title.collectAsState()
        // The column is enabled only when the provider allows a new environment and nothing is
        // busy.
        val enabled = providerViewState.value.canCreateNewEnvironment && !isBusy
        // Toggle requests are ignored while not enabled. The lambda is also keyed on enabled, so
        // it never keeps a stale value of that flag.
        CollapsibleColumn(
            headerContent = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the title all the width the menu leaves, which pushes the
                    // menu to the row's end. The padding is 1 unit at the start and 0.5 unit on
                    // the other sides.
                    Box(Modifier.weight(1f).padding(PaddingValues(1.unit, 0.5.unit, 0.5.unit, 0.5.unit))) {
                        CollapsibleFormTitle(i18n = i18n, title = title)
                    }
                    CollapsibleFormMenu(
                        formField = accountDropdownField,
                        i18n = i18n,
                        contextMenuContentSize = customContentHeight,
                        contextMenuExpanded = contextMenuExpandedState,
                        state = providerViewState,
                    )
                }
            },
            label = title.localize(i18n),
            expanded = providerViewState.value.newEnvironmentPageExpanded,
            // onClick is remembered per providerViewModel, so a different view model gets a
            // fresh toggle lambda.
            onExpandedChange = remember(providerViewModel, enabled) { { if (enabled) providerViewModel.toggleNewEnvironmentForm() } },
        ) {
            // On a close-page request the body calls toggleNewEnvironmentForm only while
            // newEnvironmentPageExpanded is true. Cancelling also runs onCancel, and a null onInit
            // or onDispose becomes a no-op.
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
        }
    }
}

/** The form's title, in bold primary text. */
@Composable
private fun CollapsibleFormTitle(i18n: I18n, title: LocalizableString) {
    Text(
        title.localize(i18n),
        color = CrystalPalette.General.primaryText.current,
        style = MaterialTheme.typography.body1.copy(fontWeight = FontWeight.Bold),
    )
}

/**
 * The form's menu: the account the provider is signed in with and its sign-out, then the
 * provider's own actions. It opens from its icon or a secondary click on the form.
 */
@Composable
private fun CollapsibleFormMenu(
    formField: AccountDropdownField?,
    i18n: I18n,
    contextMenuContentSize: Dp,
    contextMenuExpanded: MutableState<Boolean>,
    state: State<ProviderViewState>,
) {
    // The actions are a flow inside the state, so the menu recomposes when the provider's action
    // list changes.
    val actions by state.value.actions.collectAsState()
    // The safe calls give null when there is no account field. Otherwise the label is collected
    // and localized.
    val accountName = formField?.labelState?.collectAsState()?.value?.localize(i18n)
    val items = buildList {
        // The account section needs both the field and a name. The separator is added only when
        // actions follow, so the menu never ends on one. For example, an account with no actions
        // gives two items, and no account with three actions gives three.
        if (formField != null && accountName != null) {
            add(MenuItem(text = accountName, readOnly = true))
            // The lambda is read from onLogOutRequestState at click time, so the newest sign-out
            // handler runs.
            add(MenuItem(text = i18n.tr("Log out"), onClick = { formField.onLogOutRequestState.value() }))
            if (actions.isNotEmpty()) add(MenuSeparator())
        }
        // Provider actions keep their order and come after the account section.
        actions.forEach { add(it.asMenuItem(i18n)) }
    }
    // With no items, neither the icon nor the Menu is composed, so a secondary click only sets the
    // flag.
    if (items.isNotEmpty()) {
        Menu(items, Modifier.height(contextMenuContentSize), expandedState = contextMenuExpanded) {
            MoreIcon(i18n.tr("More actions"))
        }
    }
}

/**
 * The new environment's form: its description, fields and actions. Cancelling also ends the
 * extended busy state; an action that closes the page collapses the form.
 */
@Composable
private fun CollapsibleFormBody(
    viewModel: GatewayUiPageViewModel,
    coroutineScope: CoroutineScope,
    providerViewModel: DevEnvironmentProviderViewModel,
    navigator: Navigator,
    dialogsHandler: GatewayUiDialogsHandler,
    onCancel: () -> Unit,
    extendedBusyState: Boolean,
    onInit: (() -> Unit)?,
    onDispose: (() -> Unit)?,
) {
    // The provider's page shows and hides the form itself, so by default the form body does not.
    GatewayUiForm(
        model = viewModel,
        notifyError = commonErrorNotifierForProvider(coroutineScope, providerViewModel, navigator),
        dialogsHandler = dialogsHandler,
        onClosePageRequest = {
            if (providerViewModel.state.value.newEnvironmentPageExpanded) providerViewModel.toggleNewEnvironmentForm()
        },
        additionalCancelAction = onCancel,
        fakeBusyExtension = extendedBusyState,
        onInit = onInit ?: {},
        onDispose = onDispose ?: {},
    ) {
        // The form's parts are spaced 1.5 units apart inside a 1-unit inset.
        Column(Modifier.padding(1.unit), verticalArrangement = Arrangement.spacedBy(1.5.unit)) {
            // The description, fields and actions are placed in this order from top to bottom.
            description()
            fields()
            actions()
        }
    }
}
