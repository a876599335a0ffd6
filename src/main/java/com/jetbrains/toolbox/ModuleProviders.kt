/*
 * Registers Koin definitions and provider functions that build the application's core services
 * from the dependency graph. The OS integration singleton is chosen by platform when it is first
 * constructed and is exposed under several types. URL handling and Linux notifications resolve it
 * by its implementation type. Singletons in eagerCoreModule are built at startup, so everything
 * they request must already be resolvable then. The remaining providers are Scope extensions, and
 * each pulls its collaborators from the scope it runs in.
 */
@file:JvmName("ModuleKt")
@file:JvmMultifileClass

package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.feed.SignatureManager
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.I18nManagerImpl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl
import com.jetbrains.toolbox.integration.OSIntegrationManagerLinux
import com.jetbrains.toolbox.integration.OSIntegrationManagerMac
import com.jetbrains.toolbox.integration.OSIntegrationManagerWindows
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.integration.UrlHandlerImpl
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.managers.RestartDuringUpdateDisabler
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.subscriptions.AutoUpdateToolsAppSettingSubscription
import kotlin.time.ExperimentalTime
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import kotlinx.datetime.asTimeSource
import okio.Path
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

// Koin modules for the OS integration, the eager core services and the core module; the lazy core
// services are in Module.kt.
val osIntegrationManagerModule: Module =
    module {
        // The binds let the one singleton resolve as OSIntegrationManager, as ExecutablePathProvider
        // and as OSIntegrationManagerImpl, which is the type UrlHandler and Notifications ask for.
        single<OSIntegrationManagerImpl> { createOSIntegrationManager() } binds arrayOf(OSIntegrationManager::class, ExecutablePathProvider::class)
    }

// Singletons here are instantiated when Koin starts, not on first lookup.
internal val eagerCoreModule = module(false) {
    // Every argument is resolved by type except the seventh, which is the settings object taken
    // from SettingsManager rather than the manager itself.
    single(createdAtStart = true) {
        ApplicationManagerImpl(get(), get(), get(), get(), get(), get(), get<SettingsManager>().settings, get())
    }
    single(createdAtStart = true) {
        AutoUpdateToolsAppSettingSubscription(get<SettingsManager>().settings, get())
    }
    single(createdAtStart = true) {
        UpdatesAvailableNotifier(get(), get(), get(), get(), get())
    }
    single(createdAtStart = true) {
        RestartDuringUpdateDisabler(get(), get(), get())
    }
    single(createdAtStart = true) {
        // The fourth argument is the I18nManager's state, not the manager, so the presenter
        // depends only on that state.
        ApplicationsRefreshErrorPresenter(get(), get(), get(), get<I18nManager>().state, get())
    }
}

// Picks the OS integration implementation for the platform the application runs on.
private fun Scope.createOSIntegrationManager(): OSIntegrationManagerImpl {
    // The "log" qualifier selects the log file Path, and resolution fails if no Path is registered
    // under that name.
    val logFile: Path = get<Path>(qualifier = named("log"))
    // The when has no else branch, so adding a new OS.Type value requires adding a branch here.
    return when (OS.type) {
        OS.Type.Windows -> OSIntegrationManagerWindows(get(), get(), get(), logFile, get())
        // Linux also needs two dependencies registered under the qualifiers updateIconCache and
        // updateMimeTypesCacheDb.
        OS.Type.Linux -> OSIntegrationManagerLinux(get(), get(), get(), logFile, get(), get(), get(qualifier = named("updateIconCache")), get(qualifier = named("updateMimeTypesCacheDb")))
        OS.Type.Mac -> OSIntegrationManagerMac(get(), get(), get(), logFile, get(), get())
    }
}

/**
 * Asks for OSIntegrationManagerImpl, which resolves only because osIntegrationManagerModule
 * registers the singleton under that type.
 */
internal fun Scope.createUrlHandler(): UrlHandler =
    UrlHandlerImpl(get<OSIntegrationManagerImpl>())

internal fun Scope.createExitTrigger(): ExitTrigger =
    ExitTriggerImpl(get<CoroutineScope>())

internal fun Scope.createI18nManager(): I18nManagerImpl =
    I18nManagerImpl(get<SettingsManager>(), get<CoroutineScope>())

/**
 * Marks come from the injected Clock, so rebinding Clock changes how elapsed time is measured.
 */
@OptIn(ExperimentalTime::class)
internal fun Scope.createTimeSource(): TimeSource.WithComparableMarks =
    get<Clock>().asTimeSource()

internal fun Scope.createBackgroundTaskScheduler(): BackgroundTaskScheduler =
    BackgroundTaskSchedulerImpl(get(), get(), get(), get())

/**
 * Reads the platform from the OS.Type binding, whereas createOSIntegrationManager reads OS.type
 * directly.
 */
internal fun Scope.createRemoteOs(): RemoteOs =
    when (get<OS.Type>()) {
        OS.Type.Windows -> RemoteOs.Windows
        OS.Type.Linux -> RemoteOs.Linux
        OS.Type.Mac -> RemoteOs.MacOs
    }

/**
 * Builds a new instance on each call.
 */
internal fun Scope.createSignatureManager(): SignatureManager =
    SignatureManager()

/**
 * For Linux, the cast succeeds only if the OS.Type binding and OS.type agree, because the
 * integration manager was chosen from OS.type. Otherwise it throws ClassCastException.
 */
internal fun Scope.createNotifications(): Notifications =
    when (get<OS.Type>()) {
        OS.Type.Windows -> NotificationsWindows(get(), get())
        // Linux notifications need the Linux-specific integration manager.
        OS.Type.Linux -> NotificationsLinux(get(), get<OSIntegrationManagerImpl>() as OSIntegrationManagerLinux, get())
        OS.Type.Mac -> NotificationsMac(get(), get())
    }

/**
 * Returns the StandardPaths object itself, so every call yields the same instance.
 */
internal fun Scope.createWellKnownPaths(): WellKnownPaths =
    StandardPaths

internal fun Scope.createIntellijPreferenceManager(): IntellijPreferenceManager =
    IntellijPreferenceManager(get<CoroutineScope>())
