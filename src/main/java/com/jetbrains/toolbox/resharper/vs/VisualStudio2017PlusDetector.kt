/*
 * Turns the Visual Studio 2017+ installs reported by the enumerator into launchable instances. A
 * reported install is kept only if its install path and Common7/IDE/devenv.exe both exist. Each
 * kept install yields a system instance and one instance for each user-hive directory under the
 * local app data VisualStudio folder. A directory counts as a hive when its name matches that
 * install's major version and instance id.
 */
package com.jetbrains.toolbox.resharper.vs

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.resharper.model.VisualStudio2017PlusInstance
import com.jetbrains.toolbox.resharper.model.VisualStudioInstance
import okio.FileSystem
import org.tinylog.kotlin.Logger

class VisualStudio2017PlusDetector(
    private val visualStudio2017PlusEnumerator: VisualStudio2017PlusEnumerator,
    private val fileSystem: FileSystem
) : VisualStudioDetector {

    private val appLocalDataVsPath = StandardPaths.localAppData.resolve("Microsoft").resolve("VisualStudio")

    override fun detectVisualStudioInstances(): Set<VisualStudioInstance> {
        val result = mutableSetOf<VisualStudioInstance>()
        for (instance in visualStudio2017PlusEnumerator.enumerateInstances()) {
            result.addAll(detectAllInstances(instance))
        }
        return result
    }

    private fun detectAllInstances(instance: VisualStudio2017PlusInstance): Sequence<VisualStudioInstance> {
        Logger.info("Working Visual Studio 2017+ install: $instance")

        // A missing path is logged as a warning and drops only this install; the other enumerated
        // installs are still processed.
        if (!fileSystem.exists(instance.installPath)) {
            Logger.warn("Skipping VS install since install path ${instance.installPath} does not exists")
            return emptySequence()
        }

        val devenvExe = instance.installPath.resolve("Common7/IDE/devenv.exe")
        if (!fileSystem.exists(devenvExe)) {
            Logger.warn("Skipping VS install since devenv path $devenvExe does not exists (but instance path ${instance.installPath} exists)")
            return emptySequence()
        }

        val vsBuildNumber = instance.version
        val instanceId = instance.instanceId
        val vsDisplayName = instance.displayName

        val systemInstance = sequenceOf(
            VisualStudioInstance(
                instanceId,
                vsDisplayName,
                vsBuildNumber,
                "",
                devenvExe
            )
        )

        // If the build number has no major part, the hive scan is skipped and only the system
        // instance is returned.
        val major = vsBuildNumber.majorVersion.ifEmpty { return systemInstance }
        // Hive directories are named "<major>.<minor>_<instanceId><hive>"
        val vsHiveRegex = Regex("""$major\.\d+_$instanceId(?<hive>.+)""")
        // For major "17" and id "abc123", the directory "17.0_abc123Exp" matches with hive "Exp".
        // Neither "16.0_abc123Exp" nor a bare "17.0_abc123" matches. A missing folder yields no
        // hives.
        val userInstances = fileSystem.listOrNull(appLocalDataVsPath).orEmpty().asSequence()
            .filter { fileSystem.metadata(it).isDirectory }
            .map { it.name }
            .mapNotNull { vsHiveRegex.matchEntire(it) }
            .onEach { Logger.info("Found VS hive at ${it.value}") }
            .map {
                VisualStudioInstance(
                    instanceId,
                    vsDisplayName,
                    vsBuildNumber,
                    it.groups["hive"]?.value.orEmpty(),
                    devenvExe
                )
            }

        return systemInstance + userInstances
    }

}
