/*
 * Registers the view-model layer in a Koin container. Long-lived managers use single, so one
 * instance is shared per container and built on first request. Per-screen view models use factory,
 * so each request builds a new one. The anonymous ProjectViewManager and ToolboxAppViewManager
 * objects let UI code ask for view models through method calls. Each method resolves from the
 * container when it is called, passing runtime values such as coroutine scopes and callbacks as
 * Koin parameters that the matching definitions below read back.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.EnvironmentViewManagerFactoryImpl
import com.jetbrains.toolbox.PluginViewManager
import com.jetbrains.toolbox.PluginViewManagerImpl
import com.jetbrains.toolbox.ProjectViewManager
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ToolViewManagerImpl
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.WelcomeScreenManager
import com.jetbrains.toolbox.WelcomeScreenManagerImpl
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.tools.launcher.ToolWelcomeScreenHelper
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.viewmodel.dialogs.DialogManagerImpl
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.EnterpriseLicenseLimitDialogViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.JoinEnterpriseViewModel
import com.jetbrains.toolbox.viewmodel.gateway.ProviderViewManagerImpl
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModelImpl
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncherImpl
import com.jetbrains.toolbox.viewmodel.recents.RecentsViewModel
import com.jetbrains.toolbox.viewmodel.recents.RecentsViewModelImpl
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.local.LocalSelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.settingsViewModelModule
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.FrontendToolCleanupViewModelImpl

import kotlinx.coroutines.CoroutineScope

import org.koin.core.module.dsl.factoryOf
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val viewModelModule = module {
    // Loading this module also loads the definitions in settingsViewModelModule, so they need no
    // separate registration.
    includes(settingsViewModelModule)

    // Built once, on the first request for PluginViewManager; later requests return the same
    // instance and the same shared coroutine scope.
    single<PluginViewManager> {
        PluginViewManagerImpl(
            pluginManager = get(),
            coroutineScope = get()
        )
    }

    // availableTools receives the state property of AvailableToolProvider, not the provider
    // itself, so the implementation only sees that state.
    single<ProviderViewManager> {
        ProviderViewManagerImpl(
            devEnvironmentManager = get(),
            pluginManager = get(),
            imageManager = get(),
            snackbarManager = get(),
            logArchiveCollector = get(),
            environmentVisibilityManager = get(),
            i18nManager = get(),
            settingsManager = get(),
            availableTools = get<AvailableToolProvider>().state,
            statisticsManager = get(),
            clock = get()
        )
    }

    // Although the object itself is a single, none of its methods cache anything: every call
    // resolves its dependencies again and builds a new view model.
    single<ProjectViewManager> {
        object : ProjectViewManager {
            override fun localProjectList(): ProjectListViewModel {
                // The local list takes the project manager and log collector registered under the
                // "local" qualifier, with a fixed DevEnvironmentId.Local and isLocal set to true.
                return ProjectListViewModelImpl(
                    devEnvironmentId = DevEnvironmentId.Local,
                    projectManager = get(named("local")),
                    toolManager = get(),
                    toolStateAggregator = get(),
                    remoteProjectStatusAggregator = get(),
                    settingsManager = get(),
                    coroutineScope = get(),
                    projectLogCollector = get(named("local")),
                    devcontainersManager = get(),
                    safeProjectLauncher = get(),
                    i18nStateFlow = get<I18nManager>().state,
                    isLocal = true
                )
            }

            /**
             * For a remote environment, the id is passed as a parameter to the "remote" project
             * manager and log collector definitions. Calling this twice with the same id still
             * builds two separate ProjectListViewModelImpl instances.
             */
            override fun remoteProjectList(devEnvironmentId: DevEnvironmentId): ProjectListViewModel {
                return ProjectListViewModelImpl(
                    devEnvironmentId = devEnvironmentId,
                    projectManager = get(named("remote")) { parametersOf(devEnvironmentId) },
                    toolManager = get(),
                    toolStateAggregator = get(),
                    remoteProjectStatusAggregator = get(),
                    settingsManager = get(),
                    coroutineScope = get(),
                    projectLogCollector = get(named("remote")) { parametersOf(devEnvironmentId) },
                    devcontainersManager = get(),
                    safeProjectLauncher = get(),
                    i18nStateFlow = get<I18nManager>().state,
                    isLocal = false
                )
            }

            /**
             * Unlike the list methods, this one asks for an unqualified project manager. It also
             * receives both the container's coroutine scope and the caller's uiCoroutineScope,
             * which are kept as separate arguments.
             */
            override fun recentProjects(uiCoroutineScope: CoroutineScope): RecentsViewModel {
                return RecentsViewModelImpl(
                    projectManager = get(),
                    safeProjectLauncher = get(),
                    settingsManager = get(),
                    toolManager = get(),
                    toolStateAggregator = get(),
                    i18n = get(),
                    coroutineScope = get(),
                    uiCoroutineScope = uiCoroutineScope,
                    devEnvironmentManager = get(),
                    remoteStatusAggregator = get()
                )
            }
        }
    }

    // All of these dependencies are resolved together on the first request for ToolViewManager. A
    // definition missing for any one of them makes that first resolution fail, not the start of
    // the container.
    single<ToolViewManager> {
        ToolViewManagerImpl(
            availableTools = get<AvailableToolProvider>().state,
            toolManager = get(),
            toolStateManager = get(),
            toolProcessManager = get(),
            toolSettingsManager = get(),
            toolLaunchManager = get(),
            applicationsRefresher = get(),
            launchRestrictionManager = get(),
            osIntegrationManager = get(),
            snackbarManager = get(),
            environmentDescriptorManager = get(),
            licenseAgreementManager = get(),
            storageManager = get(),
            settingsManager = get(),
            dialogManager = get(),
            uiGlobalState = get(),
            windowManager = get(),
            i18nState = get<I18nManager>().state,
            enterpriseConfigManager = get(),
            enterpriseToolboxSettingsProvider = get(),
            enterpriseAccountProvider = get(),
            popupWindows = get(),
            testWindowsProvider = get(),
            discoveryService = get(),
            stationClientProvider = get(),
            licenseInfoProvider = get(),
            availableSubscriptionsProvider = get(),
            coroutineScope = get()
        )
    }

    // As a single, this launcher is the instance handed to every ProjectListViewModelImpl and
    // RecentsViewModelImpl built above through safeProjectLauncher = get().
    single<SafeProjectLauncher> {
        SafeProjectLauncherImpl(
            projectManager = get(),
            snackbarManager = get(),
            settingsManager = get(),
            toolStateAggregator = get(),
            i18n = get(),
            devEnvironmentManager = get(),
            coroutineScope = get()
        )
    }

    // The local leftover-folders view model, built from the definitions already in the container.
    factory<LeftoverIDEDirectoriesViewModel>(definition = LocalLeftoverIDEDirectoriesFactory())

    // As a factory, each request gets a fresh cleanup view model, while the tool manager, file
    // system and scope it holds come from the container.
    factory<FrontendToolCleanupViewModel> {
        FrontendToolCleanupViewModelImpl(
            toolManager = get(),
            statisticsManager = get(),
            fileSystem = get(),
            coroutineScope = get(),
        )
    }

    // SelfUpdateViewModel requests are answered with LocalSelfUpdateViewModel; the tool state flow
    // is taken from AvailableToolProvider at build time.
    factory<SelfUpdateViewModel> {
        LocalSelfUpdateViewModel(
            toolManager = get(),
            settingsManager = get(),
            appRestartInhibitor = get(),
            toolStateFlow = get<AvailableToolProvider>().state,
            notificationManager = get(),
            osIntegrationManager = get()
        )
    }

    // A fresh dialog view model is built per request, so any state it holds does not carry over
    // between dialogs.
    factory<ToolboxVersionUpdateDialogViewModel> {
        ToolboxVersionUpdateDialogViewModel(
            toolManager = get(),
            enterpriseConfigManager = get(),
            toolboxVersionUpdateDialogProvider = get(),
            i18nStateFlow = get<I18nManager>().state,
            clock = get(),
            coroutineScope = get()
        )
    }

    // Each request builds a new license-limit dialog view model.
    factory<EnterpriseLicenseLimitDialogViewModel> {
        EnterpriseLicenseLimitDialogViewModel(
            windowManager = get(),
            statusProvider = get(),
            coroutineScope = get(),
        )
    }

    // The caller passes configURL, cwmConnectionAfter and uiCoroutineScope, as shown in
    // joinEnterprise below. The String and Boolean are read here, and the whole parameter set,
    // including the scope, is passed on to the proxy settings view model definition.
    factory<JoinEnterpriseViewModel> { parameters ->
        JoinEnterpriseViewModel(
            configUrl = parameters.get<String>(),
            cwmConnectionAfter = parameters.get<Boolean>(),
            invitationManager = get(),
            configManager = get(),
            enterpriseAccountProvider = get(),
            // the caller's parameters are forwarded unchanged
            proxySettingsViewModel = get { parameters },
            urlHandler = get(),
            coroutineScope = get()
        )
    }

    // The first parameter is declared as a CoroutineScope and then ignored. When this definition
    // is reached through the onboarding definition's get { parameters }, it receives the
    // onboarding parameters, whose first element is that coroutine scope.
    factory<EndUserAgreementViewModel> { (_: CoroutineScope) ->
        EndUserAgreementViewModelImpl(
            settingsManager = get(),
            endUserAgreementManager = get()
        )
    }

    // The parameters come from onboarding() as (coroutineScope, postOnboardingAction).
    // uiCoroutineScope and postOnboardingAction are pulled from them by their expected types, and
    // the same set is forwarded to the end-user agreement and transactional definitions.
    factory<OnboardingViewModel> { parameters ->
        OnboardingViewModelImpl(
            settingsManager = get(),
            storageManager = get(),
            enterpriseConfigManager = get(),
            enterpriseAccountProvider = get(),
            enterpriseServerReachabilityChecker = get(),
            urlHandler = get(),
            coroutineScope = get(),
            uiCoroutineScope = parameters.get(),
            endUserAgreementViewModel = get { parameters },
            transactional = get { parameters },
            intellijPreferenceManager = get(),
            windowManager = get(),
            postOnboardingAction = parameters.get(),
        )
    }

    // onTabChanged is the callback passed to mainTabsViewModel below; a new MainTabsViewModel is
    // built for each call.
    factory<MainTabsViewModel> { parameters ->
        MainTabsViewModel(
            statisticsManager = get(),
            storageManager = get(),
            enterpriseToolboxSettingsProvider = get(),
            onTabChanged = parameters.get(),
            coroutineScope = get()
        )
    }

    // Each method is a thin lookup into the container. Methods backed by a factory definition
    // return a new view model on every call, so callers should keep the instance they receive if
    // they need the same one again.
    single<ToolboxAppViewManager> {
        object : ToolboxAppViewManager {
            override fun onboarding(
                coroutineScope: CoroutineScope,
                postOnboardingAction: () -> Unit
            ) :
                OnboardingViewModel {
                // The order of parametersOf matters: the scope must come first, because the
                // end-user agreement definition reads its first parameter as a CoroutineScope, and
                // the onboarding definition reads both values back by type.
                return get { parametersOf(coroutineScope, postOnboardingAction) }
            }

            override fun endUserAgreement(): EndUserAgreementViewModel {
                return get()
            }

            override fun selfUpdateViewModel(): SelfUpdateViewModel {
                return get()
            }

            override fun settingsViewModel(coroutineScope: CoroutineScope): SettingsViewModel {
                return get { parametersOf(coroutineScope) }
            }

            override fun leftoverIDEDirectories(): LeftoverIDEDirectoriesViewModel {
                return get()
            }

            override fun frontendToolsCleanup(): FrontendToolCleanupViewModel {
                return get()
            }

            override fun toolboxVersionUpdateDialog(): ToolboxVersionUpdateDialogViewModel {
                return get()
            }

            override fun enterpriseLicenseLimitDialog(): EnterpriseLicenseLimitDialogViewModel {
                return get()
            }

            override fun joinEnterprise(
                configURL: String,
                cwmConnectionAfter: Boolean,
                uiCoroutineScope: CoroutineScope
            ): JoinEnterpriseViewModel {
                // These three values become the parameters of the JoinEnterpriseViewModel
                // definition. The Boolean and the String are read there by type, and the full set
                // is forwarded to the proxy settings definition.
                return get { parametersOf(configURL, cwmConnectionAfter, uiCoroutineScope) }
            }

            override fun mainTabsViewModel(onTabChanged: (Tab) -> Unit): MainTabsViewModel {
                // The callback is wrapped as the single parameter the MainTabsViewModel definition
                // reads.
                return get { parametersOf(onTabChanged) }
            }
        }
    }

    // Registered once, so every environment view manager created through this factory shares the
    // same manager and state instances given here.
    single<EnvironmentViewManagerFactory> {
        EnvironmentViewManagerFactoryImpl(
            devEnvironmentManager = get(),
            snackbarManager = get(),
            dialogManager = get(),
            settingsManager = get(),
            enterpriseToolboxSettingsProvider = get(),
            licenseAgreementManager = get(),
            remoteDevLogArchiveCollector = get(),
            osIntegrationManager = get(),
            uiGlobalState = get(),
            i18nState = get<I18nManager>().state,
            licenseInfoProvider = get(),
            applicationsRefresher = get(),
            enterpriseConfigManager = get()
        )
    }

    // The instance is registered under DialogManagerImpl and also bound to DialogManager, so a
    // request for either type returns the same object.
    single { DialogManagerImpl(get<CoroutineScope>(), get<WindowManager>()) } bind DialogManager::class

    // getAll gathers every ToolWelcomeScreenHelper definition across the loaded modules into a
    // list, which is empty when none are registered.
    single<WelcomeScreenManager> {
        WelcomeScreenManagerImpl(
            toolManager = get(),
            projectManager = get(),
            helpers = getAll<ToolWelcomeScreenHelper>(),
            coroutineScope = get()
        )
    }
}
