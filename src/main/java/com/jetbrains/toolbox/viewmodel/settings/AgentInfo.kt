/*
 * Holds the build string of an environment's agent for the about details.
 */
package com.jetbrains.toolbox.viewmodel.settings

data class AgentInfo(
    val build: String,
)
