package com.jetbrains.toolbox.api.remoteDev.deploy

import java.nio.file.Path

/**
 * Adds a provider's own files to a logs archive.
 */
interface DiagnosticInfoCollector {
    suspend fun collectAdditionalDiagnostics(logsRootFolder: Path)
}
