package com.jetbrains.toolbox.common

import okio.Path

/**
 * All secure and unsecure location paths for data that are owned by JetBrains Toolbox App
 *
 * ### Directories managed by JetBrains
 * - `%APPDATA%\JetBrains\Toolbox` on Windows, `~/Library/Application Support/JetBrains/Toolbox` on macOS, `${XDG_DATA_HOME:-~/.local/share}/JetBrains/Toolbox` on Linux - [toolboxDataLocation]
 * - `%LOCALAPPDATA%\JetBrains\Toolbox` on Windows, `~/Library/Caches/JetBrains/Toolbox` on macOS, `${XDG_CACHE_HOME:-~/.cache}/JetBrains/Toolbox` on Linux to cache weak links attached to running instances of already updated versions - [toolboxCacheLocation]
 *
 * ### Directories managed by JetBrains Toolbox App by third parties
 * - `%LOCALAPPDATA%\Programs\Common\JetBrains\Toolbox` on Windows, `/Applications/JetBrains\Toolbox/App` on macOS, `~/.local/share/JetBrains/Toolbox/apps` on Linux - [userInstallPath] a folder where the JetBrains Toolbox app itself is installed
 * - `%ProgramFiles%\JetBrains\Toolbox` on Windows, `/Applications/JetBrains\Toolbox/App` on macOS, `/usr/local/share/JetBrains/Toolbox` on Linux - [systemInstallPath] a folder to allow for system-wide installation
 * - `%ProgramFiles(x86)%\JetBrains\Toolbox` on Windows - [additionalSystemInstallPaths] for x86 installations on 64-bit systems
 *
 * The rest get initialized by JetBrains Toolbox to define these paths:
 * - `%APPDATA%\JetBrains\Toolbox\plugins` - [configHome]
 * - `%LOCALAPPDATA\JetBrains\Toolbox` on Windows, `${XDG_CACHE_HOME:-~/.cache}/JetBrains/Toolbox` on Linux - [cacheHome]
 * - `%APPDATA%\JetBrains\Toolbox` on Windows, `${XDG_DATA_HOME:-~/.local/share}/JetBrains/Toolbox` on Linux - [dataHome]
 * - `%LOCALAPPDATA\JetBrains\Toolbox\logs` on Windows, `~/Library/Logs/JetBrains/Toolbox` on macOS, `${XDG_STATE_HOME:-~/.local/state}/JetBrains/Toolbox/logs` - [logsHome]
 *
 */
interface WellKnownPaths {
    val home: Path
    val userInstallPath: Path
    val systemInstallPath: Path
    val additionalSystemInstallPaths: List<Path>

    val toolboxDataLocation: Path
    /**
     * getSocketPath places socket files here first. A long value here pushes sockets into the
     * system temp directory.
     */
    val toolboxCacheLocation: Path
    val toolboxSystemDataLocation: Path
    val localAppData: Path
    val applicationDir: Path
    val vSCodeConfigDir: Path

    /**
     * Toolbox config for plugins - %APPDATA%\JetBrains\Toolbox\plugins
     */
    val configHome: Path

    /**
     * Toolbox cache root - %LOCALAPPDATA%\JetBrains\Toolbox
     */
    val cacheHome: Path

    /**
     * Toolbox data root - %APPDATA%\JetBrains\Toolbox
     */
    val dataHome: Path

    /**
     * Toolbox logs root - %LOCALAPPDATA%\JetBrains\Toolbox\logs
     */
    val logsHome: Path
}
