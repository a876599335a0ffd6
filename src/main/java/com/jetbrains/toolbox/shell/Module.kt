/*
 * Registers the shell launcher feature with Koin. shellModule includes lazyShellModule, which in
 * turn includes the registrar and environment modules, and eagerly creates the launchers manager.
 * Two resolver chains exist side by side: an unqualified default one and one qualified as "fleet",
 * and each consumer picks a chain by qualifier. The default path resolver and the generator choose
 * their platform from the injected OS.Type when they are resolved. The Fleet paths read OS.type,
 * and the Windows bash definitions exist only when OS.isWindows holds as the module is built.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.interop.PlistResolver
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.shell.creator.ShellLauncherCreator
import com.jetbrains.toolbox.shell.creator.ShellLauncherCreatorImpl
import com.jetbrains.toolbox.shell.generator.LinuxCommonLauncherGenerator
import com.jetbrains.toolbox.shell.generator.MacIntellijLauncherGenerator
import com.jetbrains.toolbox.shell.generator.ShellLauncherGenerator
import com.jetbrains.toolbox.shell.generator.WindowsBashLauncherGenerator
import com.jetbrains.toolbox.shell.generator.WindowsIntellijLauncherGenerator
import com.jetbrains.toolbox.shell.name.ShellLauncherDefaultNameResolver
import com.jetbrains.toolbox.shell.name.ShellLauncherDefaultNameResolverImpl
import com.jetbrains.toolbox.shell.name.ShellLauncherNameResolver
import com.jetbrains.toolbox.shell.name.ShellLauncherNameResolverImpl
import com.jetbrains.toolbox.shell.name.ShellLauncherNameValidator
import com.jetbrains.toolbox.shell.name.ShellLauncherNameValidatorImpl
import com.jetbrains.toolbox.shell.resolver.ExecutablePathResolver
import com.jetbrains.toolbox.shell.resolver.ExecutableResolver
import com.jetbrains.toolbox.shell.resolver.ExecutableResolverImpl
import com.jetbrains.toolbox.shell.resolver.MacExecutablePathResolver
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider

import kotlinx.coroutines.CoroutineScope

import okio.FileSystem

import org.koin.core.module.Module
import org.koin.core.module.dsl.createdAtStart
import org.koin.core.module.dsl.withOptions
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

private val shellSerializersModule: Module = module {
    // factory builds a new registrar on every request. The bind makes it resolvable as an
    // ExtensionRegistrar, not only by its concrete type.
    factory { ShellLauncherExtensionRegistrar() } bind ExtensionRegistrar::class
}

val shellEnvironmentModule: Module = module {
    // single keeps one ShellEnvironmentImpl per container, shared by every consumer of
    // ShellEnvironment. Each untyped get() is resolved from the parameter's declared type.
    single {
        ShellEnvironmentImpl(
            fileSystem = get(),
            os = get(),
            coroutineScope = get()
        )
    } bind ShellEnvironment::class
}

private val lazyShellModule: Module = module {
    includes(
        shellSerializersModule,
        shellEnvironmentModule,
    )

    // This qualifier keeps the Fleet definitions apart from the unqualified ones of the same type.
    // Without it, the second ExecutablePathResolver and ExecutableResolver definitions would clash
    // with the first.
    val fleet = named("fleet")

    single {
        // One instance is registered under both ToolConfigurator and ToolRefreshHandler, so
        // lookups by either type share the same object and its state.
        ShellLauncherConfigurator(
            get<ShellLaunchersToolExtensionFactory>(),
            get<AvailableToolProvider>(),
        )
    } binds arrayOf(ToolConfigurator::class, ToolRefreshHandler::class)

    single<ShellLaunchersDirectoryManager> {
        ShellLaunchersDirectoryManagerImpl(
            get<OSIntegrationManager>(),
            get<SettingsManager>(),
            get<ShellEnvironment>(),
            get<FileSystem>(),
            get<WellKnownPaths>(),
            get<CoroutineScope>(),
        )
    }

    single<ShellLauncherNameValidator> {
        ShellLauncherNameValidatorImpl()
    }

    single<ShellLauncherNameResolver> {
        ShellLauncherNameResolverImpl()
    }

    single<ShellLauncherDefaultNameResolver> {
        // Referenced without a constructor call, so every request gets this same value.
        ShellLauncherDefaultNameResolverImpl
    }

    single<InstalledToolProvider> {
        InstalledToolProviderImpl(
            get<ToolManagerProvider>(),
            get<ShellLauncherNameResolver>(),
        )
    }

    single<ShellLaunchersToolExtensionFactory> {
        ShellLaunchersToolExtensionFactoryImpl(
            get<ShellLauncherDefaultNameResolver>(),
            get<InstalledToolProvider>(),
        )
    }

    single<ShellLauncherCreator> {
        // The creator gets the fleet-qualified ExecutableResolver, while the generator it receives
        // was built with the unqualified one.
        ShellLauncherCreatorImpl(
            Build.applicationFullNameVersion,
            get<ShellLauncherGenerator>(),
            get<ExecutableResolver>(fleet),
            get<FileSystem>(),
        )
    }

    single<ExecutablePathResolver> {
        // On Mac, the executable comes from MacExecutablePathResolver using the plist resolver.
        // Elsewhere it is the tool's command, and a tool whose command is null makes error throw
        // IllegalStateException when a path is resolved, not when this definition is created.
        if (get<OS.Type>() == OS.Type.Mac) {
            MacExecutablePathResolver(
                fileSystem = get<FileSystem>(),
                plistResolver = get<PlistResolver>(),
            )
        } else {
            ExecutablePathResolver { tool ->
                tool.command ?: error("Tool '${tool.installDir}' has no launch command")
            }
        }
    }

    // Fleet's executable sits at a fixed place inside its install directory
    single<ExecutablePathResolver>(fleet) {
        // The Fleet path is appended to installDir per platform. On Linux, for example, it becomes
        // installDir/lib/app/bin/fleet.
        when (OS.type) {
            OS.Type.Windows -> ExecutablePathResolver { tool ->
                tool.installDir.resolve("app/bin/fleet.exe")
            }

            OS.Type.Mac -> ExecutablePathResolver { tool ->
                tool.installDir.resolve("Contents/app/bin/fleet")
            }

            OS.Type.Linux -> ExecutablePathResolver { tool ->
                tool.installDir.resolve("lib/app/bin/fleet")
            }
        }
    }

    single<ExecutableResolver> {
        // An unqualified get() for pathResolver picks the default ExecutablePathResolver, not the
        // Fleet one.
        ExecutableResolverImpl(
            fileSystem = get(),
            pathResolver = get(),
        )
    }

    // Same implementation as the default, but get(fleet) wires in the fixed Fleet install layout.
    single<ExecutableResolver>(fleet) {
        ExecutableResolverImpl(
            fileSystem = get(),
            pathResolver = get(fleet),
        )
    }

    single<ShellLauncherGenerator> {
        // Every platform generator receives the unqualified ExecutableResolver through resolver =
        // get().
        when (get<OS.Type>()) {
            OS.Type.Windows -> WindowsIntellijLauncherGenerator(
                applicationFullNameVersion = Build.applicationFullNameVersion,
                resolver = get(),
            )

            OS.Type.Mac -> MacIntellijLauncherGenerator(
                applicationFullNameVersion = Build.applicationFullNameVersion,
                resolver = get(),
            )

            OS.Type.Linux -> LinuxCommonLauncherGenerator(
                applicationFullNameVersion = Build.applicationFullNameVersion,
                resolver = get(),
            )
        }
    }

    // This check runs while the module's definitions are built. On other platforms, neither
    // Windows bash type is registered, and asking Koin for one of them fails.
    if (OS.isWindows) {
        single {
            // This generator needs both chains: the default resolver for ordinary tools and the
            // fleet-qualified one.
            WindowsBashLauncherGenerator(
                applicationFullNameVersion = Build.applicationFullNameVersion,
                basicExecutableResolver = get(),
                fleetExecutableResolver = get(fleet),
            )
        }

        single {
            // Binding as ShellLaunchersStateListener lets the manager's getAll collect it. That
            // list is empty wherever this block is skipped.
            WindowsBashLaunchersManager(
                launcherGenerator = get<WindowsBashLauncherGenerator>(),
                fileSystem = get<FileSystem>(),
            )
        } bind ShellLaunchersStateListener::class
    }
}

public val shellModule: Module = module {
    includes(lazyShellModule)

    single {
        // getAll passes every registered ShellLaunchersStateListener, so the manager works with
        // zero or more listeners.
        ShellLaunchersManagerImpl(
            shellLaunchersDirectoryManager = get<ShellLaunchersDirectoryManager>(),
            toolManager = get<ToolManager>(),
            shellLauncherCreator = get<ShellLauncherCreator>(),
            shellLauncherNameResolver = get<ShellLauncherNameResolver>(),
            installedToolProvider = get<InstalledToolProvider>(),
            fileSystem = get<FileSystem>(),
            shellLaunchersStateListener = getAll<ShellLaunchersStateListener>(),
            scope = get<CoroutineScope>(),
        )
    } withOptions {
        // createdAtStart makes Koin build the manager, and through it all its dependencies, when
        // the container starts rather than on first lookup.
        createdAtStart()
    }
}
