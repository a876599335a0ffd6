/*
 * Holds the standard output and standard error text captured from a process.
 */
package com.jetbrains.toolbox.docker.cli

internal data class ProcessOutput(val stdout: String, val stderr: String)
