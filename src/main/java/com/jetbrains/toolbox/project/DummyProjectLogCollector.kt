/*
 * Implements ProjectLogCollector for local projects without collecting anything: each call only
 * logs a warning.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ProjectId
import org.tinylog.kotlin.Logger

object DummyProjectLogCollector : ProjectLogCollector {
    override fun collectLogs(projectId: ProjectId) {
        Logger.warn("Logs collection is not supported for local projects.")
    }
}
