/*
 * Registers Koin singletons for the Space desktop tool: a named path to its JSON config file,
 * chosen per operating system, and three handlers bound to the refresh, uninstall and configure
 * interfaces. The disabler and enabler share that path and
 * FileSystem::applyAutoUpdateDisabledValue, so both write to the same file.
 */
package com.jetbrains.toolbox.spaceDesktop

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import okio.FileSystem
import okio.Path.Companion.toPath
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val spaceDesktopModule = module {
    single(named("spaceDesktopConfigPath")) {
        val baseConfigPath = when (get<OS.Type>()) {
            // An unset or blank XDG_CONFIG_HOME falls back to ~/.config, so XDG_CONFIG_HOME="/x"
            // gives /x/JetBrains Space/jetbrains-space.json.
            OS.Type.Linux -> System.getenv("XDG_CONFIG_HOME")?.nullIfBlank?.toPath() ?: StandardPaths.home / ".config"
            OS.Type.Mac -> StandardPaths.home / "Library" / "Application Support"
            // An unset or blank APPDATA falls back in the same way, to AppData/Roaming under the
            // home folder.
            OS.Type.Windows -> System.getenv("APPDATA")?.nullIfBlank?.toPath() ?: StandardPaths.home / "AppData" / "Roaming"
        }
        baseConfigPath / "JetBrains Space" / "jetbrains-space.json"
    }

    single {
        SpaceDesktopBuiltInAutoUpdateDisabler(
            FileSystem::applyAutoUpdateDisabledValue,
            get(named("spaceDesktopConfigPath")),
            get(),
        )
    } bind ToolRefreshHandler::class

    single {
        SpaceDesktopBuiltInAutoUpdateEnabler(
            get<ToolManagerProvider>(),
            FileSystem::applyAutoUpdateDisabledValue,
            get(named("spaceDesktopConfigPath")),
            get(),
        )
    } bind ToolUninstallHandler::class

    single {
        SpaceDesktopToolboxAutoUpdateEnabler()
    } bind ToolConfigurator::class
}
