/*
 * The outcome of launching an IDE backend: the status it reports on success, or a reason text on
 * failure.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UnattendedHostStatusDto
import kotlinx.serialization.Serializable

@Serializable
sealed interface BackendLaunchResultDto {
    @Serializable
    class Success(val status: UnattendedHostStatusDto) : BackendLaunchResultDto

    @Serializable
    class Failure(val reason: String) : BackendLaunchResultDto
}
