package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.resharper.dto.PackagesDto
import com.jetbrains.toolbox.resharper.model.InstalledDotNetTool
import kotlinx.serialization.json.decodeFromStream
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

internal class DotNetToolDetectorImpl(
    private val executableNameResolver: DotNetToolExecutableNameResolver,
    private val fileSystem: FileSystem,
) : DotNetToolDetector {

    private val installRoot = StandardPaths.localAppData / "JetBrains" / "Installations"

    /**
     * Lookup from each Type's shortName to the Type; associateBy keeps the last entry if two types
     * share a shortName.
     */
    private val types = InstalledDotNetTool.Type.entries.associateBy { it.shortName }

    override fun detectInstalledDotNetTools(): Set<InstalledDotNetTool> {
        Logger.info(".NET tools install root: $installRoot")
        // The metadata check runs only when the path exists, because || short-circuits; a plain
        // file at this path yields an empty set rather than a failure from list.
        if (!fileSystem.exists(installRoot) || !fileSystem.metadata(installRoot).isDirectory) {
            Logger.info(".NET tools install root not found at $installRoot")
            return emptySet()
        }
        // list returns only the direct children; parsePackagesFile returns null for skipped
        // entries, which mapNotNullTo drops, and onEach logs each tool and returns the same set.
        return fileSystem
            .list(installRoot)
            .mapNotNullTo(mutableSetOf(), ::parsePackagesFile)
            .onEach {
                Logger.info("Discovered installed JetBrains .NET tools: $it")
            }
    }

    private fun parsePackagesFile(installDir: Path): InstalledDotNetTool? {
        val packagesFile = installDir / "packages"
        if (!fileSystem.exists(packagesFile)) {
            Logger.info("Packages file is missing, skipping directory: $installDir")
            return null
        }
        // Catching Throwable covers read errors and JSON decoding failures alike, turning either
        // into a skipped entry.
        return try {
            val dto = fileSystem
                .source(packagesFile)
                .buffer()
                .use { source ->
                    jsonx.decodeFromStream<PackagesDto>(source.inputStream())
                }
            val shortName = dto.hostInfo.shortName
            // Order matters: a known type wins, and a known type whose executables are all missing
            // falls through to the prefix check and then to Unknown.
            val tool = resolveToolOrNull(installDir, shortName)
                ?: resolveAsReSharperOrNull(shortName)
                ?: run {
                    Logger.warn("Unknown reSharper tool name='$shortName'")
                    InstalledDotNetTool.Tool.Unknown(shortName)
                }
            InstalledDotNetTool(
                tool = tool,
                directory = installDir,
                hive = dto.hostInfo.hive,
                wave = dto.hostInfo.wave,
            )
        } catch (t: Throwable) {
            Logger.warn(t, "Error parsing .NET install root: $installDir")
            null
        }
    }

    private fun resolveAsReSharperOrNull(shortName: String): InstalledDotNetTool.Tool.ReSharperPlatform? {
        if (!shortName.startsWith("ReSharperPlatformVs")) return null
        return InstalledDotNetTool.Tool.ReSharperPlatform(
            vsVersion = shortName.removePrefix("ReSharperPlatformVs"),
        )
    }

    private fun resolveToolOrNull(
        installDir: Path,
        shortName: String,
    ): InstalledDotNetTool.Tool.Known? {
        val type = types[shortName] ?: return null
        val executableNames = executableNameResolver.getExecutableNames(type)
        // Names are tried in the resolver's order, and the first path that exists is kept.
        val executable = executableNames
            .firstNotNullOfOrNull {
                (installDir / it).takeIf(fileSystem::exists)
            }
        if (executable == null) {
            Logger.warn("None of [${executableNames.joinToString()}] found in $installDir")
            return null
        }
        return InstalledDotNetTool.Tool.Known(
            type = type,
            executable = executable,
            arguments = emptyList(),
        )
    }
}
