/*
 * Specializes the generic tool status manager to key statuses by process id: each process has
 * either an observed IDE status or a timeout, and both carry the application type and build
 * number.
 */
package com.jetbrains.toolbox.intellij

import com.intellij.station.comms.common.discovery.IdeStatus
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.tools.ToolStatusManager

interface IntelliJDiscoveryStatusManager : ToolStatusManager<Pid, IntelliJDiscoveryStatusManager.Companion.Status> {
    companion object {
        sealed interface Status {
            data class Value(
                val value: IdeStatus,
                val applicationType: ApplicationType,
                val buildNumber: BuildNumber
            ) : Status

            /**
             * Unlike Value, these fields are private, so other code can't read them, though they
             * still take part in equals and toString.
             */
            data class Timeout(
                private val applicationType: ApplicationType,
                private val buildNumber: BuildNumber
            ) : Status
        }
    }
}
