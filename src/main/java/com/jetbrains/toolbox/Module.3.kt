package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.installCommands.InstallCommandFactory
import com.jetbrains.toolbox.installCommands.InstallCommandHandlers
import com.jetbrains.toolbox.manager.tool.ToolCleanupManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.managers.ApplyingConfiguratorStateWorker
import com.jetbrains.toolbox.managers.CancellingPendingUpdateStateWorker
import com.jetbrains.toolbox.managers.ConfigurationPendingStateWorker
import com.jetbrains.toolbox.managers.RefreshingPendingUpdateStateWorker
import com.jetbrains.toolbox.managers.ResettingSettingsStateWorker
import com.jetbrains.toolbox.managers.ToolCleanupManagerImpl
import com.jetbrains.toolbox.managers.ToolManagerImpl
import com.jetbrains.toolbox.managers.UninstallStateWorker
import com.jetbrains.toolbox.managers.UpdateFailedStateWorker
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ChannelStateWorkers
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider

import org.koin.dsl.bind
import org.koin.dsl.lazyModule

internal val lazyCoreModule = lazyModule {

  //region WORKERS
  single {
    RefreshingPendingUpdateStateWorker(
        changeOptionsCalculator = get(),
    )
  } bind ChannelStateWorker::class

  single {
    CancellingPendingUpdateStateWorker(fileSystem = get())
  } bind ChannelStateWorker::class

  single { ApplyingConfiguratorStateWorker() } bind ChannelStateWorker::class

  single {
    ResettingSettingsStateWorker(resetToolSettingsHandlers = getAll())
  } bind ChannelStateWorker::class

  single {
    UpdateFailedStateWorker(
        settingsStateFlow = get<SettingsManager>().settings,
        clock = get(),
    )
  } bind ChannelStateWorker::class

  single {
    UninstallStateWorker(
        toolUninstallHandlers = getAll(),
        toolUninstaller = get(),
    )
  } bind ChannelStateWorker::class

  single { ConfigurationPendingStateWorker() } bind ChannelStateWorker::class

  // This collects every definition above that is bound to ChannelStateWorker. A new worker is
  // picked up only if it carries that bind.
  single { ChannelStateWorkers(getAll<ChannelStateWorker>()) }
  //endregion

  single<SystemInfoProvider> { SystemInfoProviderImpl() }

  single {
    // The allow-patches setting is passed as a mapped flow rather than a read value, so later
    // changes reach the calculator without rebuilding it.
    ChangeOptionsCalculator(
        get<AvailableToolProvider>().state,
        get(),
        get<SettingsManager>().settings.mapState { it.advanced.allowPatches },
        get(),
        get(),
        get(),
    )
  }

  single<ToolManager> {
    // Patches may be applied only on non-snapshot builds started without an install command; a
    // snapshot build or any non-empty install command turns them off.
    ToolManagerImpl(
        settingsManager = get(),
        toolUninstaller = get(),
        localToolPathManager = get(),
        localToolProvider = get(),
        pluginStateFlow = get<AvailableToolProvider>().state,
        fileSystem = get(),
        channelFileHelper = get(),
        preinstalledChannelFileHelper = get(),
        toolInstanceHelper = get(),
        channelStateWorkers = get(),
        osIntegrationManager = get(),
        applicationsRefresher = get(),
        coroutineScope = get(),
        environmentDescriptorProvider = get(),
        recoveryManager = get(),
        canApplyPatch = !Build.isSNAPSHOT() && get<CommandLine>().installCommand.isNullOrEmpty(),
    )
  }

  single<AppRestartInhibitor> { AppRestartInhibitorImpl() }

  single<ToolManagerProvider> {
    object : ToolManagerProvider {
      /**
       * The getter resolves ToolManager on each access instead of when this provider is built, so
       * holders of the provider do not force ToolManager creation up front. Since it is a single,
       * every access returns the same instance.
       */
      override val toolManager: ToolManager
        get() = get()
    }
  }

  single<ToolCleanupManager> {
    ToolCleanupManagerImpl(
        fileSystem = get(),
        clock = get()
    )
  }

  single { ToolboxVersionUpdateDialogManager() }

  single { InstallCommandFactory() }

  single {
    InstallCommandHandlers(
        joinTbeCommandHandler = get(),
        joinCwmInTbeCommandHandler = get(),
        joinPublicCwmCommandHandler = get(),
        coroutineScope = get()
    )
  }
}
