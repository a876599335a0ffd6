package com.jetbrains.toolbox.gateway

/**
 * What an environment holds, as far as it is known before an agent connects; empty until then.
 */
data class DevEnvironmentContentsState(val contents: List<String>)
