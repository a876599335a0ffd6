package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.jbclient.ClientBuildInfoProvider
import com.jetbrains.toolbox.jbclient.ClientInstallPathProvider
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.managers.IdleStateWorker
import com.jetbrains.toolbox.managers.PreinstallingStateWorker
import com.jetbrains.toolbox.managers.PrepareInstallationStateWorker
import com.jetbrains.toolbox.managers.RefreshStateWorker
import com.jetbrains.toolbox.managers.ToolInstanceHelperImpl
import com.jetbrains.toolbox.services.DataloreServiceGeneratorImpl
import com.jetbrains.toolbox.tools.DefaultDeserializer
import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolExtension
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUpdate
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass
import org.koin.core.qualifier.named
import org.koin.dsl.lazyModule

val lazyCoreModule = lazyModule {
    single { DataloreServiceGeneratorImpl(get(), get()) }

    single {
        SerializersModule {
            // Registrars are resolved once and shared by both polymorphic blocks; with none
            // registered, every extension goes through the default deserializer.
            val registrars = getAll<ExtensionRegistrar>()
            polymorphic(ChannelExtension::class) {
                for (registrar in registrars) {
                    registrar.registerChannelSerializer(this)
                }
                // Unknown extension types fall back to the shared default deserializer
                defaultDeserializer { get<DeserializationStrategy<ChannelExtension>>(named(DefaultDeserializer.Extension)) }
            }
            polymorphic(ToolExtension::class) {
                for (registrar in registrars) {
                    registrar.registerToolSerializer(this)
                }
                defaultDeserializer { get<DeserializationStrategy<ToolExtension>>(named(DefaultDeserializer.Extension)) }
            }
            // ToolUpdate has no default deserializer, so a type other than Full or Patches fails
            // to decode instead of falling back.
            polymorphic(ToolUpdate::class) {
                subclass(ToolUpdate.Full.serializer())
                subclass(ToolUpdate.Patches.serializer())
            }
        }
    }

    single<ToolInstanceHelper> { ToolInstanceHelperImpl(get(), get(), get(), get(), get(), get(), get(), get()) }

    single {
        // The lambda reads restartRequested.value on every call, so the worker sees the current
        // restart request rather than the value captured when this single was built.
        val restartInhibitor = get<AppRestartInhibitor>()
        IdleStateWorker(
            Win32Integration::isUnrestrictedConnection,
            { restartInhibitor.restartRequested.value },
            get()
        )
    }

    single {
        // The client build info and install path providers are optional; null is passed when
        // either is not registered.
        PrepareInstallationStateWorker(
            get<AvailableToolProvider>().state,
            getOrNull<ClientBuildInfoProvider>(),
            getOrNull<ClientInstallPathProvider>(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }

    single {
        PreinstallingStateWorker(
            get<AvailableToolProvider>().state,
            get(),
            get(),
            get()
        )
    }

    single {
        // Receives every registered refresh handler, or an empty list when none exist.
        RefreshStateWorker(
            getAll<ToolRefreshHandler>(),
            get(),
            get()
        )
    }

}
