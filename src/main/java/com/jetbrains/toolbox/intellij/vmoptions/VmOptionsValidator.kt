/*
 * Repairs a .vmoptions file through a VmOptionsEditor. It adds missing notification properties,
 * drops IDE directory properties that point at nonexistent paths under the temp directory, and
 * restores a default Xmx when the current one is unparsable or lower. Each method only changes the
 * editor it is given.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.contains
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger
import java.util.UUID

class VmOptionsValidator(
    private val fileSystem: FileSystem,
    private val portsDirectory: Path
) {

    fun ensureIdeNotificationProperties(
        editor: VmOptionsEditor
    ) {

        // Existing values are never replaced. Only an absent property gets a new random UUID, and
        // the port file name gets its own separate UUID.
        if (editor.getSystemProperty("toolbox.notification.token") == null) {
            val toolboxTokenValue = UUID.randomUUID().toString()
            editor.setSystemProperty("toolbox.notification.token", toolboxTokenValue)
        }

        if (editor.getSystemProperty("toolbox.notification.portFile") == null) {
            val toolboxPortFile = portsDirectory.resolve(UUID.randomUUID().toString() + ".port")
            editor.setSystemProperty("toolbox.notification.portFile", toolboxPortFile.toString())
        }
    }

    fun removeTempSystemOptions(
        editor: VmOptionsEditor,
        tempDir: Path = StandardPaths.okioTempDir
    ) {
        val dropDirs = listOf("idea.config.path", "idea.system.path", "idea.plugins.path", "idea.log.path")
        for (dirToDrop in dropDirs) {
            val propValue = editor.getSystemProperty(dirToDrop) ?: continue
            val path = propValue.value.toPath()
            // A property is removed only when both conditions hold: the path does not exist and it
            // lies under tempDir. An existing temp path, or a missing path elsewhere, is kept.
            if (!fileSystem.exists(path) && tempDir.contains(path)) {
                Logger.debug("$propValue is under temp directory and doesn't exist, removing property")
                editor.removeSystemProperty(dirToDrop)
            }
        }
    }

    fun ensureXmxOption(
        defaultEditor: VmOptionsEditor,
        path: Path,
        editor: VmOptionsEditor
    ) {
        val defaultXmx = defaultEditor.xmx
        val defaultXmxInMb = defaultXmx?.inMegaBytes()

        // Without a parsable default there is nothing to compare against, so the editor is left as
        // it is.
        if (defaultXmx == null || defaultXmxInMb == null) {
            Logger.debug("ensureCorrectSettings: unable to parse default xmx for item $path")
            return
        }

        val xmx = editor.xmx
        val xmxMb = xmx?.inMegaBytes()

        if (xmxMb == null){
            Logger.warn("ensureCorrectSettings: unable to parse xmx in $path, restoring default value of $defaultXmx")
            editor.applyVmOption(defaultXmx)
            return
        }

        // The comparison is in whole megabytes. For example, a current 512m against a default 2g
        // (2048) restores the default, while a larger value is kept.
        if (xmxMb < defaultXmxInMb) {
            Logger.warn("ensureCorrectSettings: current xmx ${xmxMb}m is less than default xmx ${defaultXmxInMb}m. Restoring default value of $defaultXmx in $path")

            editor.applyVmOption(defaultXmx)
        }
    }
}
