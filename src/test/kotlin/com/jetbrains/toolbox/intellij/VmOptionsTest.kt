/*
 * Checks how VM options files are rewritten. VmOptionsUpdater applies a tool's heap size and
 * directories through VmOptionsManagerImpl. The manager's edit raises a heap size that is too
 * small and drops directory properties that point at missing temporary folders. All tests share
 * one manager whose validator keeps port files under the temporary directory's "ports" path. The
 * last test checks the default heap formula on its own.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.feed.PathWithVariables
import com.jetbrains.toolbox.intellij.vmoptions.VmOption
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManagerImpl
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsUpdater
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsValidator
import com.jetbrains.toolbox.intellij.vmoptions.computeDefaultXmxForIntelliJ
import com.jetbrains.toolbox.tools.model.IDEDirectories
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath

class VmOptionsTest {
    private val fileSystem = FileSystem.SYSTEM
    private val dir = Files.createTempDirectory("vmoptions").toOkioPath()
    /**
     * The validator is given dir / "ports", so the port file line written for an IDE is expected
     * to point under that path.
     */
    private val manager = VmOptionsManagerImpl(fileSystem, VmOptionsValidator(fileSystem, dir / "ports"))

    @Test
    fun `heap size and IDE directories set for a tool are written to its vmoptions file, other lines kept`() = runBlocking {
        val ide = ideInstance(dir / "ide", defaultXmx = "750m")
        // The options file sits beside the IDE's directory and takes its name plus a ".vmoptions"
        // suffix.
        val file = "${dir / "ide"}.vmoptions".toPath()
        fileSystem.write(file) { writeUtf8("# mine\n-Xmx1g\n-XX:+UseG1GC\n-Dfoo=a=b\n") }
        val appPath = object : ExecutablePathProvider { override val absolutePath = "/apps/app" }
        // The tool manager fake answers every call with an empty flow, and the runBlocking scope
        // serves as the updater's scope.
        val updater = VmOptionsUpdater(manager, toolManager { _, _ -> emptyFlow<Nothing>() }, appPath, fileSystem, this)

        // 3g is above the IDE's 750m default, so it is written as given.
        updater.applySettings(ide, false, "3g", IDEDirectories(config = PathWithVariables("/configs/ide")))

        // The existing -Xmx line is replaced in place, and -Dfoo=a=b survives even though its
        // value holds '='. Only the first six lines are compared exactly, because the token line
        // carries a generated value; the last two appended lines are checked by prefix.
        val lines = fileSystem.read(file) { readUtf8() }.lines()
        assertEquals(
            listOf("# mine", "-Xmx3g", "-XX:+UseG1GC", "-Dfoo=a=b", "-Dide.managed.by.toolbox=/apps/app", "-Didea.config.path=/configs/ide"),
            lines.take(6),
        )
        // The IDE is told where to announce its built-in server to this app.
        assertTrue(lines[6].startsWith("-Dtoolbox.notification.token="))
        assertTrue(lines[7].startsWith("-Dtoolbox.notification.portFile=${dir / "ports"}"))
    }

    @Test
    fun `a heap size below the default is raised to it, and a missing temporary IDE directory is dropped`() = runBlocking {
        val file = dir / "ide.vmoptions"
        val tempDir = System.getProperty("java.io.tmpdir")
        // The log path gets a nanoTime suffix under the system temp folder, so it does not exist.
        // The system path is dir itself, which does.
        fileSystem.write(file) { writeUtf8("-Xmx512m\n-Didea.log.path=$tempDir/gone-${System.nanoTime()}\n-Didea.system.path=$dir\n") }

        // The rules carry 2048m as the minimum heap. The empty lambda makes no edits of its own,
        // so the result shows only what validation changed: 512m is raised and the missing path is
        // removed.
        val result = manager.edit(file, VmOptionsManager.ValidationRules(VmOption.createXmxOption("2048m"))) {}!!

        assertEquals("-Xmx2048m", result.xmx.toString())
        assertEquals(null, result.getSystemProperty("idea.log.path"))
        assertEquals(dir.toString(), result.getSystemProperty("idea.system.path")?.value)
    }

    @Test
    fun `the default heap size is an eighth of the memory, between 750 and 2048 megabytes`() {
        val gigabyte = 1024L * 1024 * 1024
        // Worked numbers: 4 GiB / 8 = 512m, raised to the 750m floor; 8 GiB / 8 = 1024m, kept; 32
        // GiB / 8 = 4096m, capped at 2048m.
        assertEquals("750m", computeDefaultXmxForIntelliJ(4 * gigabyte))
        assertEquals("1024m", computeDefaultXmxForIntelliJ(8 * gigabyte))
        assertEquals("2048m", computeDefaultXmxForIntelliJ(32 * gigabyte))
    }
}
