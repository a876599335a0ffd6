package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.common.WellKnownPaths
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The settings file, the app's stored state and the locked settings. The settings manager itself
 * is in the core module.
 */
val settingsModule = module {
    single { SettingsStorage(get<WellKnownPaths>().toolboxDataLocation.resolve(SettingsStorage.FILE_NAME), get()) }
    single<StorageManager> {
        StorageManagerImpl(
            storageFile = get<WellKnownPaths>().toolboxDataLocation.resolve(".storage.json"),
            isInstall = get<CommandLine>().isInstallMode,
            suppressOnboarding = get<CommandLine>().isOnboardingFinished,
            fileSystem = get(),
            coroutineScope = get()
        )
    }
    single<ApplicationStateManager> {
        ApplicationStateManagerImpl(get<WellKnownPaths>().toolboxDataLocation.resolve(".application-state.json"), get(), get())
    }
    single<LockedSettingsProvider> { LockedSettingsProviderImpl(getAll(), get()) }
    // Edits of the settings file on disk reach the app from the start.
    single(named("settingsFileWatch"), createdAtStart = true) {
        get<SettingsManagerImpl>().also { it.watchSettingsFileForChanges(get()) }
    }
}
