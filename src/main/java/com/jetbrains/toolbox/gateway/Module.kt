package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.gateway.impl.CustomLaunchServiceImpl
import com.jetbrains.toolbox.gateway.impl.DialogServiceImpl
import com.jetbrains.toolbox.gateway.impl.ToolCounterpartManagerImpl
import com.jetbrains.toolbox.gateway.pluginManagement.MarketplacePluginFetcher
import com.jetbrains.toolbox.gateway.pluginManagement.PluginManagerImpl
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler

import kotlinx.coroutines.CoroutineScope

import okio.FileSystem
import okio.Path

import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val coreGatewayModule = module {
  // The bind makes this singleton resolvable as ProtocolHandler as well as by its own type.
  single { GatewayEnableProtocolHandler(get()) } bind ProtocolHandler::class
}

val gatewayModule = module {
  // The unqualified binding is built from the two named ToolCounterpartManager definitions.
  // Without their qualifiers, get would resolve this same definition instead of the delegates.
  single<ToolCounterpartManager> {
    ToolCounterpartManagerImpl(
      toolManager = get<ToolCounterpartManager>(named("fleetToolManager")),
      ideaToolManager = get<ToolCounterpartManager>(named("ideaToolManager"))
    )
  }

  single<PluginManager> {
    // The class loader is looked up by qualifier. If nothing is registered under that name,
    // resolution fails the first time PluginManager is requested.
    PluginManagerImpl(
      environmentManager = get<DevEnvironmentManager>(),
      fileSystem = get(),
      javaPluginApiWrapperFactory = get(),
      wellKnownPaths = get(),
      statisticsManager = get(),
      settingsManager = get(),
      toolboxClassLoader = get(named("plugin-api-classloader")),
      marketplacePluginFetcher = get(),
      scope = get(),
      imageManager = get(),
      toolboxSettingsProvider = get(),
      snackbarManager = get(),
      i18n = get()
    )
  }

  single<MarketplacePluginFetcher> {

    // Arguments are matched by position, so their order must follow the constructor's parameter
    // order. The trailing comments name each argument.
    MarketplacePluginFetcher(
      get(), // downloadManager
      get(), // wellKnownPaths
      get(), // imageManager
      get() // FileSystem
    )
  }

  single<DevEnvironmentManager> {
    DevEnvironmentManagerImpl(
      gatewayUiDialogsHandler = get(),
      statisticsManager = get()
    )
  }

  single<PluginDataDirectoryProvider> {
    PluginDataDirectoryProviderImpl(
      fileSystem = get<FileSystem>(),
      pluginDataDirectory = get<Path>(named("pluginDataDirectory"))
    )
  }

  single<PluginsSettingsProvider> {
    PluginsSettingsProviderImpl(
      pluginDataDirectoryProvider = get<PluginDataDirectoryProvider>(),
      fileSystem = get<FileSystem>()
    )
  }

  single<PluginSecretStoreProvider> {
    PluginSecretStoreProviderImpl(
      keychain = get<Keychain>()
    )
  }

  single<DialogService> {
    DialogServiceImpl(
      dialogManager = get<DialogManager>(),
      scope = get<CoroutineScope>(),
    )
  }

  single<CustomLaunchService> {
    CustomLaunchServiceImpl()
  }
}

val dummyGatewayModule = module {
  single<ToolCountersManager>{
    object : ToolCountersManager {
      /**
       * Each call returns a new StateCounters, not a shared instance.
       */
      override fun getStateCounters(): StateCounters {
        return StateCounters()
      }

      override fun getInitialState(): StateCounters {
        return StateCounters()
      }

    }
  }
  single<AgentToolManager> {
    object : AgentToolManager {
    }
  }

  single<JbtEntryPointManagerService> {
    object : JbtEntryPointManagerService {
    }
  }

  single<JsonWebTokenGenerator> {
    object : JsonWebTokenGenerator {
      /**
       * uiAction is ignored, so every call returns the same constant.
       */
      override fun generate(uiAction: String?): String {
        return "FAKE TOKEN"
      }

    }
  }

  single<ReportLogs> {
    object : ReportLogs {
      override fun sendLogs(linkToPackage: String, linkToLog: String) {
      }

    }
  }
}
