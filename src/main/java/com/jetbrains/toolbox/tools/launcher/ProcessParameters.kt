package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.RunAsMode

/**
 * Process specific parameters
 *
 * @param arguments list of parameters passed to the process
 * @param wait boolean flag that indicates whether we should wait for the process termination
 */
data class ProcessParameters(
    val arguments: List<String> = emptyList(),
    val wait: Boolean = false,
    val background: Boolean = false,
    val additionalEnvironment: Map<String, String> = emptyMap(),
    val asAdmin: RunAsMode = RunAsMode.RunAsUser,
    val handleOut: ProcessOutputHandler = ProcessOutputHandler.Discard,
    val handleErr: ProcessOutputHandler = ProcessOutputHandler.Discard,
)
