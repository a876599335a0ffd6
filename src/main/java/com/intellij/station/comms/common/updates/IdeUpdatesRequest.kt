/*
 * Defines two request kinds for the IDE updates service, each naming an installation path.
 */
package com.intellij.station.comms.common.updates

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface IdeUpdatesRequest {

    @Serializable
    @SerialName("checkForUpdates")
    data class CheckForUpdates(val installationPath: String) : IdeUpdatesRequest

    @Serializable
    @SerialName("installUpdate")
    data class InstallUpdate(val installationPath: String) : IdeUpdatesRequest
}
