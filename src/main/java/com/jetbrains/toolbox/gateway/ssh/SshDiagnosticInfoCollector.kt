/*
 * Copies the SSH output files kept for one dev environment into a "sshOutputs" folder under the
 * diagnostics logs root. The java.nio root path is turned into an okio path so that the injected
 * FileSystem does the folder creation and the copying.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import java.nio.file.Path

class SshDiagnosticInfoCollector(
    private val devEnvironmentId: DevEnvironmentId,
    private val sshOutputDumpImpl: SshOutputDumpImpl,
    private val fileSystem: FileSystem,
) : DiagnosticInfoCollector {

    override suspend fun collectAdditionalDiagnostics(logsRootFolder: Path) {
        val sshOutputs = sshOutputDumpImpl.getFilesForEnvironment(devEnvironmentId)
        // With no files, no folder is created.
        if (sshOutputs.isEmpty()) return

        val okioLogsRootFolder = logsRootFolder.toOkioPath()
        val sshOutputsFolderName = "sshOutputs"
        val sshOutputsFolder = okioLogsRootFolder.resolve(sshOutputsFolderName)
        fileSystem.createDirectory(sshOutputsFolder)

        for (sshOutputFile in sshOutputs) {
            // Each file keeps its own name inside the new folder.
            fileSystem.copy(sshOutputFile, sshOutputsFolder.resolve(sshOutputFile.name))
        }
    }
}
