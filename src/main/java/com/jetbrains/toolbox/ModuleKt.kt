@file:JvmName("ModuleKt")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.feed.SignatureManager
import com.jetbrains.toolbox.i18n.I18nManagerImpl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl
import com.jetbrains.toolbox.integration.OSIntegrationManagerLinux
import com.jetbrains.toolbox.integration.OSIntegrationManagerMac
import com.jetbrains.toolbox.integration.OSIntegrationManagerWindows
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.integration.UrlHandlerImpl
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.settings.SettingsManager
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import kotlinx.datetime.asTimeSource
import okio.Path
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.bind
import org.koin.dsl.module

// Koin modules for the OS integration, the lazy and eager core services, and the core module.
val osIntegrationManagerModule: Module =
    module {
        // The bind lets the one singleton resolve both as OSIntegrationManager and as
        // OSIntegrationManagerImpl, which is the type UrlHandler and Notifications ask for.
        single<OSIntegrationManagerImpl> { createOSIntegrationManager() } bind OSIntegrationManager::class
    }

private val lazyCoreModule: Module =
    module { lazyCoreDefinitions() }

private val eagerCoreModule: Module =
    module { eagerCoreDefinitions() }

val coreModule: Module =
    module { coreDefinitions() }

// Picks the OS integration implementation for the platform the application runs on.
private fun Scope.createOSIntegrationManager(): OSIntegrationManagerImpl {
    // Resolved once and passed to every platform branch, so a Path under the "log" qualifier must
    // be registered whatever the OS.
    val logFile: Path = get<Path>(qualifier = named(value = "log"))
    val result: OSIntegrationManagerImpl =
        when (OS.type) {
            OS.Type.Windows -> OSIntegrationManagerWindows(get(), get(), get(), logFile, get())
            // Linux alone also needs the two named definitions "updateIconCache" and
            // "updateMimeTypesCacheDb", so leaving either out breaks resolution only on Linux.
            OS.Type.Linux -> OSIntegrationManagerLinux(get(), get(), get(), logFile, get(), get(), get(qualifier = named(value = "updateIconCache")), get(qualifier = named(value = "updateMimeTypesCacheDb")))
            OS.Type.Mac -> OSIntegrationManagerMac(get(), get(), get(), logFile, get(), get())
        }
    return result
}

private fun Scope.createUrlHandler(): UrlHandler =
    UrlHandlerImpl(get<OSIntegrationManagerImpl>())

private fun Scope.createExitTrigger(): ExitTrigger =
    ExitTriggerImpl(get<CoroutineScope>())

private fun Scope.createI18nManager(): I18nManagerImpl =
    I18nManagerImpl(get<SettingsManager>(), get<CoroutineScope>())

/**
 * Marks follow the injected Clock, so swapping the Clock also moves this time source.
 */
private fun Scope.createTimeSource(): TimeSource.WithComparableMarks =
    get<Clock>().asTimeSource()

private fun Scope.createBackgroundTaskScheduler(): BackgroundTaskScheduler =
    BackgroundTaskSchedulerImpl(get(), get(), get(), get())

private fun Scope.createRemoteOs(): RemoteOs =
    when (get<OS.Type>()) {
        OS.Type.Windows -> RemoteOs.Windows
        OS.Type.Linux -> RemoteOs.Linux
        OS.Type.Mac -> RemoteOs.MacOs
    }

private fun Scope.createSignatureManager(): SignatureManager =
    SignatureManager()

private fun Scope.createNotifications(): Notifications =
    when (get<OS.Type>()) {
        OS.Type.Windows -> NotificationsWindows(get(), get())
        // Linux notifications need the Linux-specific integration manager.
        OS.Type.Linux -> NotificationsLinux(get(), get<OSIntegrationManagerImpl>() as OSIntegrationManagerLinux, get())
        OS.Type.Mac -> NotificationsMac(get(), get())
    }

private fun Scope.createWellKnownPaths(): WellKnownPaths =
    StandardPaths

private fun Scope.createIntellijPreferenceManager(): IntellijPreferenceManager =
    IntellijPreferenceManager(get<CoroutineScope>())
