/*
 * Renders the body for the current Screen above a footer that is shared by every screen. For each
 * screen it gets a view model from the managers on ToolboxUi and hands it to the matching view.
 * Screens tied to an environment go through withEnvironmentManagerOrElse, which yields a state
 * holder of ModelState from that environment's view manager or from a local provider. The code
 * collects that state and branches on Loading, Error and Success. When a model is null, failed or
 * incomplete, the body calls navigator.back() instead of drawing the view. Two coroutine scopes
 * are in play: uiCoroutineScope belongs to this composition, while ui.coroutineScope outlives it.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.EndUserAgreement
import com.jetbrains.toolbox.ui.views.FrontendToolCleanup
import com.jetbrains.toolbox.ui.views.GatewayAvailablePluginOverviewView
import com.jetbrains.toolbox.ui.views.GatewayErrorMoreInfo
import com.jetbrains.toolbox.ui.views.GatewayPluginsView
import com.jetbrains.toolbox.ui.views.GatewayProviderView
import com.jetbrains.toolbox.ui.views.GatewayUiPage
import com.jetbrains.toolbox.ui.views.JoinEnterpriseScreen
import com.jetbrains.toolbox.ui.views.LeftoverIDEDirectories
import com.jetbrains.toolbox.ui.views.LicenseAgreement
import com.jetbrains.toolbox.ui.views.LoadingContentsView
import com.jetbrains.toolbox.ui.views.Main
import com.jetbrains.toolbox.ui.views.MainFooter
import com.jetbrains.toolbox.ui.views.ModalAction
import com.jetbrains.toolbox.ui.views.ProposeInstall
import com.jetbrains.toolbox.ui.views.Recents
import com.jetbrains.toolbox.ui.views.ServiceOverview
import com.jetbrains.toolbox.ui.views.ThirdParty
import com.jetbrains.toolbox.ui.views.UnhandledError
import com.jetbrains.toolbox.ui.views.WhatsNewInCurrentApp
import com.jetbrains.toolbox.ui.views.WhatsNewInLatestApp
import com.jetbrains.toolbox.ui.views.ide.Welcome
import com.jetbrains.toolbox.ui.views.EnvironmentView
import com.jetbrains.toolbox.ui.views.KitchenSink
import com.jetbrains.toolbox.ui.views.tools.available.Overview
import com.jetbrains.toolbox.ui.views.tools.available.WhatsNew as WhatsNewInAvailableTool
import com.jetbrains.toolbox.ui.views.tools.installed.InstalledToolMeta
import com.jetbrains.toolbox.ui.views.tools.installed.OtherVersions as ToolVersions
import com.jetbrains.toolbox.ui.views.tools.installed.WhatsNew as WhatsNewInInstalledTool
import com.jetbrains.toolbox.ui.views.onboarding.OnboardingScreen
import com.jetbrains.toolbox.ui.views.settings.Settings
import com.jetbrains.toolbox.ui.views.settings.TestWhatsNew
import com.jetbrains.toolbox.ui.views.tools.available.Subscription
import com.jetbrains.toolbox.viewmodel.dependencies.ThirdPartyLibrariesViewModel
import kotlinx.coroutines.launch
import org.jetbrains.crystal.geometry.unit

/**
 * Chooses the content by the runtime type of currentScreen, then draws MainFooter below it. A
 * screen whose model cannot be produced navigates back rather than showing an empty page. The
 * NewAvailableTool and NewToolVersions branches can return early, and when they do the footer is
 * not drawn in that pass.
 */
@Composable
internal fun MainScreenBodyContent(currentScreen: Screen, ui: ToolboxUi, isWide: Boolean, navigator: Navigator) {
  // Compose cancels this scope when the call leaves composition, so view models built with it stop
  // their work once the screen is gone. Those given ui.coroutineScope keep running.
  val uiCoroutineScope = rememberCoroutineScope()
  // The outer column stacks the body on top of the footer, both aligned to the top start.
  Column(
    modifier = Modifier,
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    // weight(1f) gives the body all height the footer does not take, which keeps the footer pinned
    // at the bottom.
    Column(
      modifier = Modifier.weight(1f),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      when (currentScreen) {
        is Screen.Main -> Main(
          wideLayout = isWide,
          tabs = ui.toolboxAppViewManager.mainTabsViewModel(navigator::changeTab),
          tools = ui.toolViewManager.toolsList(),
          recentProjects = ui.projectViewManager.localProjectList(),
          providerSelector = ui.providerViewManager.providerSelector(uiCoroutineScope),
          updateButtonViewModel = ui.toolboxAppViewManager.selfUpdateViewModel(),
          localToolboxUpdate = ui.toolboxAppViewManager.toolboxVersionUpdateDialog(),
          enterpriseLicenseLimit = ui.toolboxAppViewManager.enterpriseLicenseLimitDialog()
        )

        is Screen.Recents ->
          Recents(
            wideLayout = isWide,
            recentProjects = ui.projectViewManager.recentProjects(ui.coroutineScope),
            updateButtonViewModel = ui.toolboxAppViewManager.selfUpdateViewModel(),
            providerSelector = ui.providerViewManager.providerSelector(uiCoroutineScope))

        is Screen.Settings ->
          Settings(ui.toolboxAppViewManager.settingsViewModel(uiCoroutineScope),
                   ui.toolboxAppViewManager.selfUpdateViewModel(),
                   currentScreen.observableSelectedTab,
                   currentScreen.observableHighlightedField,
                   currentScreen.navigateBackOnLogin)

        is Screen.EndUserAgreement ->
          EndUserAgreement(ui.toolboxAppViewManager.endUserAgreement()) {
            // On accepting the agreement, it navigates first to the screen for UIModalState.Normal
            // and then to the screen for the current global modal state. The second call comes
            // last, so its screen is the one that ends up shown.
            navigator.navigate(ui.screenManager.toScreen(UIModalState.Normal), true)
            navigator.navigate(ui.screenManager.toScreen(ui.uiGlobalStateManager.state.value), true)
          }

        is Screen.Chat -> {}

        is Screen.TestWhatsNew -> TestWhatsNew()

        is Screen.ModalAction -> ModalAction(currentScreen.message)

        is Screen.Onboarding -> OnboardingScreen(ui.toolboxAppViewManager.onboarding(uiCoroutineScope) {
          // Onboarding completion uses the same two-step navigation as the agreement: first the
          // Normal screen, then the screen for the current global state.
          navigator.navigate(ui.screenManager.toScreen(UIModalState.Normal), true)
          navigator.navigate(ui.screenManager.toScreen(ui.uiGlobalStateManager.state.value), true)
        })

        is Screen.UnhandledError ->
          UnhandledError(currentScreen.allowNavigation, currentScreen.error.stackTraceToString(),
                         onRestart = {
            ui.coroutineScope.launch {
              // The restart runs on ui.coroutineScope rather than uiCoroutineScope, so leaving
              // this screen does not cancel it.
              // A new instance is started, which waits for this one to exit.
              ui.coroutineScope.launch {
                // The app exits only when runToolboxApp reports success. On false, this instance
                // stays on the error screen.
                if (ui.osIntegrationManager.runToolboxApp()) ui.exitTrigger.exit("Restart after an unhandled error")
              }
            }
          })

        is Screen.ThirdParty ->
          ThirdParty(ThirdPartyLibrariesViewModel(ui.urlHandler))

        is Screen.InstalledToolMeta -> {
          // The helper returns null when it produces no state holder. The safe calls then turn
          // that into a null model, which leaves the screen.
          when (val model = ui.withEnvironmentManagerOrElse(currentScreen, remoteModelFlow = { environmentManager, id ->
            InstalledToolMetaModelProvider(currentScreen, uiCoroutineScope)(id, environmentManager)
          }, localModelFallback = {
            InstalledToolMetaFlowProvider(ui, currentScreen)()
          })?.collectAsState()?.value) {
            // Here neither the environment's manager nor the local provider supplied a model, so
            // there is nothing to show.
            null -> navigator.back()
            else ->
              when (model) {
                is EnvironmentViewManager.ModelState.Loading ->
                  LoadingContentsView(notr(currentScreen.data.toolName))

                is EnvironmentViewManager.ModelState.Error -> {
                  // A failed load does not get an error view; the screen is simply left.
                  navigator.back()
                }

                is EnvironmentViewManager.ModelState.Success -> {
                  // Unlike NewAvailableTool and NewToolVersions, this branch does not check
                  // model.state for null before use.
                  val viewModel = model.state

                  // This tells nested views which environment the tool belongs to, so actions
                  // taken inside them can target it.
                  CompositionLocalProvider(value = LocalRemoteEnvironmentId provides currentScreen.devEnvironmentId) {
                    InstalledToolMeta(
                      viewModel,
                    )
                  }
                }
              }
          }
        }

        is Screen.NewAvailableTool ->
          when (val model = ui.withEnvironmentManagerOrElse(currentScreen, remoteModelFlow = { environmentManager, id ->
            AvailableToolMetaModelProvider(currentScreen, uiCoroutineScope)(id, environmentManager)
          }, localModelFallback = {
            AvailableToolMetaFlowProvider(ui, currentScreen)()
          })?.collectAsState()?.value) {
            null -> navigator.back()
            else ->
              when (model) {
                is EnvironmentViewManager.ModelState.Loading ->
                  LoadingContentsView(notr(currentScreen.toolName))

                is EnvironmentViewManager.ModelState.Error -> {
                  navigator.back()
                }

                is EnvironmentViewManager.ModelState.Success -> {
                  // A missing view model leaves the screen and skips the rest of the body, footer included
                  val viewModel = model.state ?: run {
                    navigator.back()
                    return
                  }

                  CompositionLocalProvider(value = LocalRemoteEnvironmentId provides currentScreen.devEnvironmentId) {
                    Overview(viewModel, currentScreen.observableSelectedTab)
                  }
                }
              }
          }

        is Screen.ServiceOverview -> {
          // Reads the registered service generators from the composition local supplied higher up
          // the tree.
          val serviceGenerators = LocalServiceManager.current.serviceGenerators

          // If several generators share the id, the first one in the list wins; with none, the
          // screen is left.
          val generator = serviceGenerators.firstOrNull { it.id == currentScreen.serviceId }
          if (generator == null) {
            navigator.back()
          }
          else {
            // Only the id is passed on, so the view has to find the service again by that id.
            ServiceOverview(generator.id)
          }
        }

        is Screen.NewToolVersions ->
          when (val model = ui.withEnvironmentManagerOrElse(currentScreen, remoteModelFlow = { environmentManager, id ->
            ToolVersionsModelProvider(currentScreen, uiCoroutineScope)(id, environmentManager)
          }, localModelFallback = {
            ToolVersionsFlowProvider(ui, currentScreen)()
          })?.collectAsState()?.value) {
            null -> navigator.back()
            else ->
              when (model) {
                is EnvironmentViewManager.ModelState.Loading ->
                  LoadingContentsView(trl("{{appName}} Versions", "appName" to currentScreen.toolName))

                is EnvironmentViewManager.ModelState.Error -> {
                  navigator.back()
                }

                is EnvironmentViewManager.ModelState.Success -> {
                  // A null view model goes back and returns from the whole composable, the same
                  // way as NewAvailableTool, so the footer is skipped in this pass.
                  val viewModel = model.state ?: run {
                    navigator.back()
                    return
                  }

                  // This scopes the environment id for the versions view in the same way as the
                  // other tool screens.
                  CompositionLocalProvider(value = LocalRemoteEnvironmentId provides currentScreen.devEnvironmentId) {
                    ToolVersions(viewModel)
                  }
                }
              }
          }

        is Screen.KitchenSink -> {
          // KitchenSink gets the snackbar manager through a composition local and not as a
          // parameter.
          CompositionLocalProvider(
            value = LocalSnackbarManager provides ui.snackbarManager,
          ) {
            KitchenSink(ui = ui)
          }
        }

        is Screen.WhatsNewInAvailableTool ->
          when (val model = ui.withEnvironmentManagerOrElse(currentScreen, remoteModelFlow = { environmentManager, id ->
            WhatsNewAvailableToolModelProvider(currentScreen, uiCoroutineScope)(id, environmentManager)
          }, localModelFallback = {
            WhatsNewAvailableToolFlowProvider(ui, currentScreen)()
          })?.collectAsState()?.value) {
            // A null model means neither source produced a state holder, so the screen is left.
            null -> navigator.back()
            else ->
              when (model) {
                is EnvironmentViewManager.ModelState.Loading ->
                  LoadingContentsView(trl("What's New in {{appName}}", "appName" to currentScreen.toolName))

                is EnvironmentViewManager.ModelState.Error -> {
                  // A failed load leaves the screen without showing anything.
                  navigator.back()
                }

                is EnvironmentViewManager.ModelState.Success -> {
                  val viewModel = model.state
                  // This collects the view model's own state flow, so the check below re-runs each
                  // time that state changes.
                  val state = viewModel.state.collectAsState().value

                  // Success alone is not enough: a null state or null whatsNew also leaves the
                  // screen, even after it was shown; once, not on every recomposition.
                  if (state?.whatsNew == null) {
                    LaunchedEffect(Unit) { navigator.back() }
                  }
                  else {
                    CompositionLocalProvider(value = LocalRemoteEnvironmentId provides currentScreen.devEnvironmentId) {
                      WhatsNewInAvailableTool(viewModel)
                    }
                  }
                }
              }
          }

        is Screen.WhatsNewInApp -> WhatsNewInLatestApp(ui.toolboxAppViewManager.selfUpdateViewModel())

        is Screen.WhatsNewInCurrentApp -> {
          // With no release notes attached to the screen there is nothing to display, so it
          // navigates back.
          if (currentScreen.whatsNew == null) {
            navigator.back()
          }
          else {
            // The name and version are passed as text next to the notes, and the notes are known
            // to be non-null here.
            WhatsNewInCurrentApp(currentScreen.nameAndVersion, currentScreen.whatsNew)
          }
        }

        is Screen.WhatsNewInInstalledTool ->
          when (val model = ui.withEnvironmentManagerOrElse(currentScreen, remoteModelFlow = { environmentManager, id ->
            WhatsNewInstalledToolModelProvider(currentScreen, uiCoroutineScope)(id, environmentManager)
          }, localModelFallback = {
            WhatsNewInstalledToolFlowProvider(ui, currentScreen)()
          })?.collectAsState()?.value) {
            // A null model means neither source produced a state holder, so the screen is left.
            null -> navigator.back()
            else ->
              when (model) {
                is EnvironmentViewManager.ModelState.Loading ->
                  LoadingContentsView(trl("What's New in {{appName}}", "appName" to currentScreen.toolName))

                is EnvironmentViewManager.ModelState.Error -> {
                  // A failed load leaves the screen without showing anything.
                  navigator.back()
                }

                is EnvironmentViewManager.ModelState.Success -> {

                  // As with InstalledToolMeta, the Success state is used as is, without a null
                  // check.
                  val viewModel = model.state

                  CompositionLocalProvider(value = LocalRemoteEnvironmentId provides currentScreen.devEnvironmentId) {
                    WhatsNewInInstalledTool(
                      viewModel
                    )
                  }
                }
              }
          }

        is Screen.LeftoverIDEDirectories -> {
          // This model is not wrapped in ModelState, so there is no loading or error branch. A
          // non-null value goes straight to the view.
          when (val model = ui.withEnvironmentManagerOrElse(currentScreen, remoteModelFlow = { environmentManager, id ->
            LeftoverIdeDirectoriesModelProvider(uiCoroutineScope)(id, environmentManager)
          }, localModelFallback = {
            LeftoverIdeDirectoriesFlowProvider(ui)()
          }
          )?.collectAsState()?.value) {
            // No model from either source makes the screen go back.
            null -> navigator.back()
            else -> LeftoverIDEDirectories(model)
          }
        }

        is Screen.Welcome -> Welcome(ui.welcomeScreenManager.getModel(currentScreen.channelId))

        is Screen.LicenseAgreement -> {
          // The agreement and the tool name both come from the screen, and the tool view manager
          // builds the model from them.
          LicenseAgreement(ui.toolViewManager.licenseAgreement(currentScreen.licenseAgreement, currentScreen.toolName))
        }
        is Screen.FrontendToolsCleanup -> {
          // The cleanup model comes from the app view manager and needs nothing from the screen.
          FrontendToolCleanup(ui.toolboxAppViewManager.frontendToolsCleanup())
        }

        is Screen.ProposeInstall -> {
          // The install proposal is built for the tool build carried by the screen.
          ProposeInstall(ui.toolViewManager.proposeInstall(currentScreen.toolBuild))
        }

        is Screen.ProposeEnterpriseConfig -> {
          // The join model gets the config URL, the follow-up connection flag and this
          // composition's scope. Any work it starts is therefore cancelled when this screen goes
          // away.
          JoinEnterpriseScreen(
            ui.toolboxAppViewManager.joinEnterprise(
              currentScreen.configUrl,
              currentScreen.cwmConnectionAfterJoin,
              uiCoroutineScope,
            )
          )
        }

        is Screen.GatewayPlugins -> {
          // The plugin list is tied to uiCoroutineScope and is rebuilt each time this screen
          // enters composition.
          GatewayPluginsView(ui.pluginViewManager.pluginsList(uiCoroutineScope))
        }

        is Screen.GatewayAvailablePlugin -> {
          // A null model for this plugin id sends the user back instead of showing an empty
          // overview.
          val model = ui.pluginViewManager.availablePlugin(currentScreen.pluginId)

          if (model == null) {
            navigator.back()
          }
          else {
            GatewayAvailablePluginOverviewView(model)
          }
        }

        is Screen.GatewayUiPage -> {
          // The provider view here uses ui.coroutineScope, so its work is not cancelled when this
          // page leaves composition.
          GatewayUiPage(currentScreen.pageModel,
                        ui.providerViewManager.providerView(currentScreen.providerId.id, ui.coroutineScope),
                        ui.environmentManager.uiDialogsHandler)
        }
        is Screen.GatewayEnvironment -> {
          // No local fallback is given, and EnvironmentView is itself the content. The value this
          // call returns is therefore ignored.
          ui.withEnvironmentManagerOrElse(currentScreen, remoteModelFlow = { environmentManager, _ ->
            EnvironmentView(currentScreen, environmentManager, ui, navigator, uiCoroutineScope)
          })
        }

        is Screen.GatewayErrorMoreInfo -> {
          // The screen already carries everything the error view needs, so its fields are passed
          // through unchanged.
          GatewayErrorMoreInfo(
            devEnvironmentName = currentScreen.devEnvironmentName,
            backgroundColors = currentScreen.backgroundColors,
            error = currentScreen.error,
            restartAction = currentScreen.restartAction
          )
        }
        is Screen.GatewayProvider -> {
          // The by delegate collects the plugin version as state, so a new version recomposes this
          // branch.
          val pluginVersion by currentScreen.pluginVersion.collectAsState()
          // Rebuild the provider view whenever the provider or its plugin version changes
          key("${currentScreen.providerId}-$pluginVersion") {
            // The provider view is built on ui.coroutineScope, with the refresh and
            // initial-expanded settings taken from the screen.
            GatewayProviderView(
              isWide,
              ui.providerViewManager.providerView(
                currentScreen.providerId.id, ui.coroutineScope,
                currentScreen.refresh, currentScreen.initialExpanded
              ),
              // The page asks only for the environments it lists, which have both.
              { id -> ui.projectViewManager.remoteProjectList(id)!! },
              { id -> ui.environmentViewManagerFactory.create(id)!!.toolsListViewModel },
              ui.toolboxAppViewManager.selfUpdateViewModel(),
              ui.providerViewManager.providerSelector(uiCoroutineScope),
              ui.environmentManager.uiDialogsHandler
            )
          }
        }

        is Screen.Subscription -> {
          // A subscription id with no view model behind it sends the user back.
          when (val model = ui.toolViewManager.getAvailableSubscriptionViewModel(currentScreen.subscriptionId)) {
            null -> navigator.back()
            else -> Subscription(model)
          }
        }

      }
    }

    // Padding of one unit on the start, end and bottom keeps the footer off the window edges. It
    // is drawn for every screen unless a branch returned early.
    MainFooter(modifier = Modifier.padding(start = 1.unit, end = 1.unit, bottom = 1.unit))
  }
}

/**
 * The model of a screen that belongs to an environment: from that environment's view manager, or
 * from [localModelFallback] for the local machine.
 */
@Composable
private fun <T> ToolboxUi.withEnvironmentManagerOrElse(
  screen: Screen.RemoteEnvironmentScreen,
  remoteModelFlow: @Composable (EnvironmentViewManager, DevEnvironmentId) -> T,
  localModelFallback: (@Composable () -> T)? = null,
): T? = screen.withEnvironmentManagerOrElse({ id, manager -> remoteModelFlow(manager, id) }, localModelFallback)
