/*
 * Holds advanced user settings as an immutable kotlinx.serialization data class, pairing each
 * property with a snake_case key and a default value.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.openssh.SshExecutable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to these defaults, and renaming a SerialName stops older stored values from
 * being read.
 */
@Serializable
data class AdvancedSettings(
    @SerialName("build_for_installed")
    val showInstalledBuild: Boolean = false,
    @SerialName("allow_patches")
    val allowPatches: Boolean = true,
    @SerialName("submit_exceptions_automatically")
    val submitExceptionsAutomatically: Boolean = true,
    @SerialName("http_logging_verbosity")
    val httpLoggingVerbosity: HttpLoggingVerbosity = HttpLoggingVerbosity.None,
    @SerialName("api_key_header_name")
    val apiKeyHeader: String = "",
    @SerialName("user_selected_ssh_executable")
    val userSelectedSshExecutable: SshExecutable? = null,
    @SerialName("log_level")
    val logLevel: String? = null,
)
