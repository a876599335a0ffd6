package com.jetbrains.toolbox.devcontainers

import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.devcontainers.agent.DevcontainerToolboxAgents
import com.jetbrains.toolbox.devcontainers.agent.deployer.DockerToolboxAgentDeployer
import com.jetbrains.toolbox.devcontainers.gateway.GatewayServices
import com.jetbrains.toolbox.devcontainers.launcher.DevcontainerLauncher
import com.jetbrains.toolbox.devcontainers.launcher.DevcontainerLauncherImpl
import com.jetbrains.toolbox.devcontainers.launcher.DevcontainersConnectionFactory
import com.jetbrains.toolbox.devcontainers.project.DevcontainersManagerImpl
import com.jetbrains.toolbox.devcontainers.project.DummyDevcontainersManager
import com.jetbrains.toolbox.devcontainers.watcher.DevcontainersWatcher
import com.jetbrains.toolbox.devcontainers.watcher.DevcontainersWatcherImpl
import com.jetbrains.toolbox.docker.DockerEngine
import com.jetbrains.toolbox.gateway.RawInterfacesFactory
import com.jetbrains.toolbox.gateway.ToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.deploy.JbrDistributionProvider
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.project.devcontainers.DevcontainersManager
import com.jetbrains.toolbox.rpc.RemoteToolboxClientFactory
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import org.koin.dsl.module

/**
 * Declaration order here does not matter, because Koin resolves each `get` when the instance is
 * first requested. `DockerEngine`, `CoroutineScope`, `SettingsManager` and the other external
 * types must be bound by another module loaded into the same container, or resolution fails at
 * runtime.
 */
val devcontainersModule = module {
    single<GatewayServices> { GatewayServices() }

    single<DevcontainersWatcher> {
        DevcontainersWatcherImpl(get<DockerEngine>(), get<BackgroundTaskScheduler>(), get<CoroutineScope>())
    }

    // `DevcontainersConnectionFactory` is declared further down, which is legal because resolution
    // is lazy.
    single<DevcontainerToolboxAgents> {
        DevcontainerToolboxAgents(get<DevcontainersConnectionFactory>(), get<GatewayServices>(), get<CoroutineScope>())
    }

    single<DevcontainerLauncher> {
        DevcontainerLauncherImpl(get<DevcontainerToolboxAgents>(), get<CoroutineScope>())
    }

    // The manager receives the same watcher, launcher, agents and gateway instances that the other
    // singletons in this module share.
    single<DevcontainersManager> {
        DevcontainersManagerImpl(
            get<DevcontainersWatcher>(),
            get<DevcontainerLauncher>(),
            get<DevcontainerToolboxAgents>(),
            get<SettingsManager>(),
            get<GatewayServices>()
        )
    }

    single<DevcontainersConnectionFactory> {
        DevcontainersConnectionFactory(
            get<DockerEngine>(),
            get<DockerToolboxAgentDeployer>(),
            get<RemoteToolboxClientFactory>(),
            get<RawInterfacesFactory>()
        )
    }

    // The deployer shares the `DockerEngine` instance used by the watcher and the connection
    // factory.
    single<DockerToolboxAgentDeployer> {
        DockerToolboxAgentDeployer(
            get<DockerEngine>(),
            get<ToolboxAgentDistributionProvider>(),
            get<JbrDistributionProvider>(),
            get<DownloadManager>(),
            get<FileSystem>()
        )
    }

}

/**
 * This module binds only `DevcontainersManager`, so none of the Docker-related singletons are
 * needed or created.
 */
val dummyDevcontainersModule = module {
    single<DevcontainersManager> {
        DummyDevcontainersManager()
    }
}
