/*
 * Builds one diagnostic collector per environment, all sharing the same ssh output dump and file
 * system.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import okio.FileSystem

class SshDiagnosticInfoCollectorFactory(
    private val sshOutputDumpImpl: SshOutputDumpImpl,
    private val fileSystem: FileSystem,
) {
    fun create(devEnvironmentId: DevEnvironmentId): SshDiagnosticInfoCollector =
        SshDiagnosticInfoCollector(devEnvironmentId, sshOutputDumpImpl, fileSystem)
}
