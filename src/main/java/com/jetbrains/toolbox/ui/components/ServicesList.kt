/*
 * Renders the services tab: the connected service instances and the service generators that can
 * still be added, both narrowed by a search string, inside a scrolling zebra-striped column.
 * ServicesList reads the managers, navigator and translations from composition locals, collects
 * the storage and instance flows, and passes everything through ServicesListItems into
 * ServicesListColumnContent. The dialog states live in ServicesList: a row's remove action stores
 * the instance, and the confirm dialog launches disconnectService in the composition's coroutine
 * scope. A statistics event is logged before a URL is opened or an instance is disconnected, and
 * the sign-in dialog's sign-in and sign-up callbacks log one too.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.PointerMatcher
import androidx.compose.foundation.onClick
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.platform.UriHandler
import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.navigation.Navigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import org.jetbrains.crystal.layout.CollapsibleColumnScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.LocalUriHandler

import com.jetbrains.toolbox.crystal.images.CrystalImageKeys
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.feed.Service
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalServiceManager
import com.jetbrains.toolbox.ui.LocalStorageManager
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import com.jetbrains.toolbox.ui.components.layout.defaultGatewayItemContentPadding
import com.jetbrains.toolbox.ui.components.layout.defaultItemContentPadding
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.toFusUIGenerator
import kotlinx.coroutines.launch
import org.jetbrains.crystal.EventGenerator

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun ServicesList(filter: String = "", itemContentPadding: PaddingValues = defaultGatewayItemContentPadding) {
  val statisticsManager = LocalStatisticsManager.current
  val uriHandler = LocalUriHandler.current
  val serviceManager = LocalServiceManager.current
  val storageManager = LocalStorageManager.current
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current
  val storage by storageManager.storage.collectAsState()
  val serviceInstances by serviceManager.serviceInstances.collectAsState()
  val localScope = rememberCoroutineScope()
  // Holds the instance waiting for confirmation of removal; null means the confirm dialog is
  // hidden.
  val disconnectServiceDialogState = rememberSaveable { mutableStateOf<ServiceInstance?>(null) }
  val connectServiceDialogState = rememberSaveable { mutableStateOf(false) }
  // Keyed on the filter, so it is recomputed whenever the search text changes: any non-empty
  // filter forces the available section open so matches are not hidden, and an empty one falls
  // back to the stored preference. Typing "a" gives true even when displayAvailableServices is
  // false, and clearing the filter returns to the stored value.
  val availableServicesExpandedState = remember(filter) { mutableStateOf(filter.isNotEmpty() || storage.displayAvailableServices) }
  val connectedServices = serviceInstances.filter { it.matches(filter) }
  // A generator is dropped once any instance, including one the filter hides, has it as parent, so
  // an already connected service never shows as available just because the search hides its
  // instance.
  val availableServiceGenerators = serviceManager.serviceGenerators
    .filterNot { service -> serviceInstances.any { it.parent == service } } // none connected instances
    .filter { it.matches(filter, i18n) }
  // With nothing to show the function returns early, so neither dialog is composed while the list
  // is empty, even if its state is set.
  if (connectedServices.isEmpty() && availableServiceGenerators.isEmpty()) {
    NoContent(i18n.tr("No services found"))
    return
  }
  ScrollableColumn(Modifier.fillMaxSize(), PaddingValues()) {
    VerticalZebra(1.unit) {
      ServicesListItems(
        availableServiceGenerators = availableServiceGenerators,
        serviceInstances = serviceInstances,
        connectedServices = connectedServices,
        itemContentPadding = itemContentPadding,
        localScope = localScope,
        statisticsManager = statisticsManager,
        uriHandler = uriHandler,
        disconnectServiceDialogState = disconnectServiceDialogState,
        i18n = i18n,
        availableServicesExpandedState = availableServicesExpandedState,
        storageManager = storageManager,
        navigator = navigator,
        connectServiceDialogState = connectServiceDialogState,
        serviceManager = serviceManager
      )
    }
  }
  // The dialog is shown while an instance is pending; a service that requires login gets sign-out
  // wording, any other gets remove wording.
  disconnectServiceDialogState.value?.let { instance ->
    Dialog(
      primaryButton = if (instance.parent.requiresLogin) i18n.tr("Sign out") else i18n.tr("Remove"),
      onPrimaryAction = {
        localScope.launch {
          // `it` is the event generator of the button press, forwarded so the logged event records
          // how the removal was triggered. The state is cleared right after launching, so the
          // dialog closes without waiting for the disconnect to finish.
          disconnectService(serviceManager, instance, statisticsManager, it)
        }
        disconnectServiceDialogState.value = null
      },
      dismissButton = i18n.tr("Cancel"),
      onDismissAction = {
        disconnectServiceDialogState.value = null
      }
    ) {
      Text(
        if (instance.parent.requiresLogin) {
          i18n.tr("Are you sure you want to sign out of {{service}}?", "service" to instance.name)
        } else {
          i18n.tr("Are you sure you want to remove {{service}}?", "service" to instance.name)
        }
      )
    }
  }
  // "Sign in…" on a service that needs a login asks for the instance to sign in to.
  if (connectServiceDialogState.value) {
    // The sign-in and sign-up callbacks here only log the action; only cancel closes the dialog by
    // clearing its flag.
    SignInToSpaceDialog(
      onSignIn = { generator -> logSpaceAction(statisticsManager, serviceManager, FusEnums.UIAction.LOGIN, generator) },
      onSignUp = { generator -> logSpaceAction(statisticsManager, serviceManager, FusEnums.UIAction.REGISTER, generator) },
      onCancel = { connectServiceDialogState.value = false },
    )
  }
}

/**
 * Logs against the fusId of serviceManager.space rather than any instance's parent, always with
 * the services tab as source.
 */
private fun logSpaceAction(statisticsManager: StatisticsManager, serviceManager: ServiceManager, uiAction: FusEnums.UIAction, uiGenerator: FusEnums.UIGenerator) {
  statisticsManager.logger.logVararg(Fus.Counters.UI.servicesActions) {
    action = uiAction
    generator = uiGenerator
    service = serviceManager.space.fusId
    source = FusEnums.UISource.SERVICE_TAB
  }
}

/**
 * Row for one connected instance. Title and icon come from the parent's info flow, collected so
 * they follow changes. A primary click and the menu's first entry both request a browser launch
 * tagged as a mouse action. The menu's expanded state is created here and shared with the
 * right-click modifier, so right-clicking opens the same menu as its button.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ConnectedDataloreItem(
  instance: ServiceInstance,
  contentPadding: PaddingValues = defaultItemContentPadding,
  onRunRequest: (Launcher, FusEnums.UIGenerator) -> Unit,
  onDisconnectRequest: () -> Unit,
) {
  val serviceInfo by instance.parent.info.collectAsState()
  val i18n = LocalI18n.current
  val contextMenuExpandedState = remember { mutableStateOf(false) }
  LargeItem(
    title = {
      ItemTitle(serviceInfo.name)
    },
    // secondary (right) mouse button opens the context menu
    modifier = Modifier.onClick(matcher = PointerMatcher.mouse(PointerButton.Secondary)) {
      // Setting the shared flag is what makes ConnectedDataloreMenu's ItemMenu expand.
      contextMenuExpandedState.value = true
    },
    onClick = {
      onRunRequest(Launcher.Browser, FusEnums.UIGenerator.MOUSE)
    },
    contentPadding = contentPadding,
    description = {
      TextWithLinkIcon(instance.getDomain())
    },
    icon = { size ->
      ImageFromDataUrl(
        serviceInfo.icon,
        Modifier.size(size),
        i18n.tr("{{service}} logo", "service" to serviceInfo.name)
      )
    },
    actions = {
      ConnectedDataloreMenu(serviceInfo, onRunRequest, onDisconnectRequest, contextMenuExpandedState)
    }
  )
}

/**
 * TaggedText replaces the [icon]link-icon[/icon] tag with the composable stored under the same key
 * in the icons map, so the tag name and the map key must match.
 */
@Composable
private fun TextWithLinkIcon(text: String) {
  TaggedText(
    "$text [icon]link-icon[/icon]",
    Modifier.cursor(PointerIcon.Hand),
    icons = mapOf("link-icon" to { Icon(CrystalImageKeys.externalLink, null) })
  )
}

/**
 * Three entries: open in browser, about, and remove. Remove only calls onDisconnectRequest, which
 * in this file sets the confirm-dialog state instead of disconnecting at once.
 */
@Composable
private fun ConnectedDataloreMenu(
  service: Service,
  onRunRequest: (Launcher, FusEnums.UIGenerator) -> Unit,
  onDisconnectRequest: () -> Unit,
  contextExpandedState: MutableState<Boolean>,
) {
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current
  ItemMenu(
    i18n.tr("{{service}} service actions", "service" to service.name),
    listOf(
      MenuItem(
        onClick = {
          onRunRequest(Launcher.Browser, FusEnums.UIGenerator.MOUSE)
        },
        accessibleContent = i18n.tr("Open in browser"),
        content = {
          Row {
            Text(i18n.tr("Open in browser"))
            Spacer(Modifier.width(0.25.unit))
            Icon(CrystalImageKeys.externalLink, null, modifier = Modifier.size(2.unit))
          }
        }
      ),
      MenuItem(i18n.tr("About {{service}}", "service" to service.name)) {
        // Navigates by the service's id, so the overview screen is found by id and not by
        // instance.
        navigator.navigate(Screen.ServiceOverview(service.id))
      },
      MenuSeparator(),
      MenuItem(
        onClick = onDisconnectRequest,
        accessibleContent = i18n.tr("Remove\u2026"),
        content = {
          Text(i18n.tr("Remove\u2026"), color = CrystalPalette.Statuses.red.current)
        }
      )
    ),
    expandedState = contextExpandedState
  )
}

/**
 * Menu for a service that is not connected; its only action opens the service's overview screen.
 */
@Composable
internal fun DisconnectedServiceMenu(service: Service, contextExpandedState: MutableState<Boolean>) {
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current
  ItemMenu(
    i18n.tr("{{service}} service actions", "service" to service.name),
    listOf(
      MenuItem(i18n.tr("About")) {
        navigator.navigate(Screen.ServiceOverview(service.id))
      }
    ),
    expandedState = contextExpandedState
  )
}

/**
 * Logs the removal (a sign-out for a service that needs a login), then disconnects the instance
 * from the service it belongs to.
 */
private suspend fun disconnectService(
  serviceManager: ServiceManager,
  instance: ServiceInstance,
  statisticsManager: StatisticsManager,
  eventGenerator: EventGenerator,
) {
  // The event is logged before the disconnect call, so it is recorded even if disconnect throws.
  // The action is LOGOUT for services requiring login and REMOVE otherwise, matching the dialog's
  // wording.
  statisticsManager.logger.logVararg(Fus.Counters.UI.servicesActions) {
    action = if (instance.parent.requiresLogin) FusEnums.UIAction.LOGOUT else FusEnums.UIAction.REMOVE
    generator = eventGenerator.toFusUIGenerator()
    service = instance.parent.fusId
    source = FusEnums.UISource.SERVICE_TAB
  }
  // Disconnection goes through the parent service with the instance id; the instance object itself
  // is not asked to remove itself.
  instance.parent.disconnect(instance.id)
}

/** Where a connected service opens. */
enum class Launcher { Browser }

/** The connected services, then the ones that can still be added. */
@Composable
private fun ColumnScope.ServicesListItems(
  availableServiceGenerators: List<ServiceGenerator<ServiceInstance>>,
  serviceInstances: List<ServiceInstance>,
  connectedServices: List<ServiceInstance>,
  itemContentPadding: PaddingValues,
  localScope: CoroutineScope,
  statisticsManager: StatisticsManager,
  uriHandler: UriHandler,
  disconnectServiceDialogState: MutableState<ServiceInstance?>,
  i18n: I18n,
  availableServicesExpandedState: MutableState<Boolean>,
  storageManager: StorageManager,
  navigator: Navigator,
  connectServiceDialogState: MutableState<Boolean>,
  serviceManager: ServiceManager,
) {
  // rememberUpdatedState wraps the full, unfiltered instance list so lambdas built inside always
  // read the latest list across recompositions. ServicesListColumnContent returns a composable
  // lambda, which is then invoked with this ColumnScope as receiver.
  ServicesListColumnContent(
    availableServiceGenerators, rememberUpdatedState(serviceInstances), connectedServices, itemContentPadding, localScope,
    statisticsManager, uriHandler, disconnectServiceDialogState, i18n, availableServicesExpandedState, storageManager,
    navigator, connectServiceDialogState, serviceManager,
  )(this)
}

/** A row per connected service: it opens in the browser, and its menu removes it. */
@Composable
internal fun ServicesListConnectedItems(
  connectedServices: List<ServiceInstance>,
  itemContentPadding: PaddingValues,
  localScope: CoroutineScope,
  statisticsManager: StatisticsManager,
  uriHandler: UriHandler,
  disconnectServiceDialogState: MutableState<ServiceInstance?>,
) {
  // One ConnectedDataloreItem per instance that passed the filter; the launcher argument is
  // ignored because Browser is the enum's only value.
  connectedServices.forEach { instance ->
    ConnectedDataloreItem(
      instance,
      itemContentPadding,
      onRunRequest = { _, generator ->
        statisticsManager.logger.logVararg(Fus.Counters.UI.servicesActions) {
          action = FusEnums.UIAction.OPEN
          this.generator = generator
          service = instance.parent.fusId
          source = FusEnums.UISource.SERVICE_TAB
        }
        uriHandler.openUri(instance.instanceUrl)
      },
      onDisconnectRequest = { disconnectServiceDialogState.value = instance },
    )
  }
}

/** Keeps the available section's expanded state for the next start. */
internal fun ServicesListPersistState(storageManager: StorageManager) {
  // Flips the stored flag instead of setting a value, so it must run exactly once per expand or
  // collapse; stored false becomes true, and a second call restores false. The in-memory
  // availableServicesExpandedState is not touched here.
  storageManager.storage.update { it.copy(displayAvailableServices = !it.displayAvailableServices) }
}

/**
 * Returns the section title as a composable lambda rather than being composable itself, so it can
 * be built outside composition and passed into a layout slot.
 */
internal fun ServicesListAvailableTitle(i18n: I18n): @Composable () -> Unit = {
  Text(i18n.tr("Available"))
}

/**
 * Builds the collapsible section's body as a receiver lambda that delegates to ServicesListContent
 * and invokes the returned content on the same CollapsibleColumnScope.
 */
internal fun ServicesListAvailableItems(
  availableServiceGenerators: List<ServiceGenerator<ServiceInstance>>,
  navigator: Navigator,
  itemContentPadding: PaddingValues,
  i18n: I18n,
  connectServiceDialogState: MutableState<Boolean>,
  statisticsManager: StatisticsManager,
  localScope: CoroutineScope,
  serviceManager: ServiceManager,
): @Composable CollapsibleColumnScope.() -> Unit = {
  ServicesListContent(
    availableServiceGenerators, navigator, itemContentPadding, i18n, connectServiceDialogState, statisticsManager,
    localScope, serviceManager,
  )(this)
}
