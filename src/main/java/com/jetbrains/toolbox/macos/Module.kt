/*
 * Registers `MacOSAppRenamer` as a singleton bound to `ToolRefreshHandler`, only when running on
 * macOS; other platforms register nothing here.
 */
package com.jetbrains.toolbox.macos

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import okio.FileSystem
import org.koin.dsl.bind
import org.koin.dsl.module

val macOSmodule = module {
    if (OS.type == OS.Type.Mac) {
        single { MacOSAppRenamer(get<FileSystem>(), get<ToolUninstaller>()) } bind ToolRefreshHandler::class
    }
}
