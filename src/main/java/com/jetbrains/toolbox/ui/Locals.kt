/*
 * Declares composition locals that let Compose UI code read shared managers and flags without
 * passing them down as parameters. Most have a default that throws, so reading one outside a
 * CompositionLocalProvider that supplies it fails at read time with the given message. The last
 * three have usable defaults instead: no main window manager, gateway integration off, and no
 * remote environment id. Because these use compositionLocalOf, only the composables that read a
 * local recompose when its provided value changes.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.shell.ShellLaunchersDirectoryManager
import com.jetbrains.toolbox.shell.name.ShellLauncherNameValidator
import com.jetbrains.toolbox.ui.window.MainWindowManager
import com.jetbrains.toolbox.viewmodel.dialogs.DialogManagerImpl

/**
 * The default lambda runs only when the local is read with no provider above it. error() then
 * turns a missing wiring step into an IllegalStateException that names the absent service.
 */
val LocalApplicationsRefresher: ProvidableCompositionLocal<ApplicationsRefresher> = compositionLocalOf<ApplicationsRefresher> {
    error("ApplicationsRefresher not set")
}

val LocalAccountManager: ProvidableCompositionLocal<AccountManager> = compositionLocalOf<AccountManager> {
    error("AccountManager not set")
}

val LocalOsIntegration: ProvidableCompositionLocal<OSIntegrationManager> = compositionLocalOf<OSIntegrationManager> {
    error("No OS integration provided")
}

val LocalStorageManager: ProvidableCompositionLocal<StorageManager> = compositionLocalOf<StorageManager> {
    error("No Storage provided")
}

val LocalWindowManager: ProvidableCompositionLocal<WindowManager> = compositionLocalOf<WindowManager> {
    error("No WindowManager provided")
}

/**
 * Typed to the concrete DialogManagerImpl class, so the provider must supply that class or a
 * subclass.
 */
val LocalDialogManager: ProvidableCompositionLocal<DialogManagerImpl> = compositionLocalOf<DialogManagerImpl> {
    error("No DialogManager provided")
}

val LocalNotificationManager: ProvidableCompositionLocal<NotificationManager> = compositionLocalOf<NotificationManager> {
    error("No Notification Manager provided")
}

val LocalStatisticsManager: ProvidableCompositionLocal<StatisticsManager> = compositionLocalOf<StatisticsManager> {
    error("No Statistics Manager provided")
}

val LocalEnterpriseConfigManager: ProvidableCompositionLocal<EnterpriseConfigManager> = compositionLocalOf<EnterpriseConfigManager> {
    error("No Enterprise Config Manager provided")
}

val LocalEnterpriseToolboxSettingsProvider: ProvidableCompositionLocal<EnterpriseToolboxSettingsProvider> = compositionLocalOf<EnterpriseToolboxSettingsProvider> {
    error("No Enterprise Toolbox Setting Provider provided")
}

val LocalServiceManager: ProvidableCompositionLocal<ServiceManager> = compositionLocalOf<ServiceManager> {
    error("No Service Manager provided")
}

val LocalShellLaunchersDirectoryManager: ProvidableCompositionLocal<ShellLaunchersDirectoryManager> = compositionLocalOf<ShellLaunchersDirectoryManager> {
    error("No Shell Launchers Directory Manager provided")
}

val LocalShellLauncherNameValidator: ProvidableCompositionLocal<ShellLauncherNameValidator> = compositionLocalOf<ShellLauncherNameValidator> {
    error("No Shell Launcher Name Validator provided")
}

/**
 * This is the last of the throwing locals; each one below has a default, so its readers work
 * without a provider.
 */
val LocalExitTrigger: ProvidableCompositionLocal<ExitTrigger> = compositionLocalOf<ExitTrigger> {
    error("No Exit Trigger provided")
}

/**
 * With a null default, a composable that has no provider reads null instead of failing, so each
 * reader must handle null.
 */
val LocalMainWindowManager: ProvidableCompositionLocal<MainWindowManager?> = compositionLocalOf<MainWindowManager?> {
    null
}

/**
 * Reads false when no provider is present, so readers treat the flag as off unless a provider sets
 * it to true.
 */
val LocalGatewayIntegration: ProvidableCompositionLocal<Boolean> = compositionLocalOf<Boolean> {
    false
}

/**
 * Reads null unless a provider supplies an id, so readers always receive a nullable value.
 */
val LocalRemoteEnvironmentId: ProvidableCompositionLocal<DevEnvironmentId?> = compositionLocalOf<DevEnvironmentId?> {
    null
}
