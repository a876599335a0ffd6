/*
 * Deserializes the JSON argument lists for first installs, later installs, uninstalls and the
 * wizard. Each element passes through `FeedInterningStringSerializer`.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * `wizard_arguments` may be absent and defaults to an empty list; the other three keys are
 * required.
 */
@Serializable
data class ReSharperData(
    @SerialName("first_install_arguments") val firstInstallArgs: List<@Serializable(with = FeedInterningStringSerializer::class) String>,
    @SerialName("subsequent_install_arguments") val subsequentInstallArgs: List<@Serializable(with = FeedInterningStringSerializer::class) String>,
    @SerialName("uninstall_arguments") val uninstallArgs: List<@Serializable(with = FeedInterningStringSerializer::class) String>,
    @SerialName("wizard_arguments") val wizardArgs: List<@Serializable(with = FeedInterningStringSerializer::class) String> = emptyList(),
)
