/*
 * Manages the shell launchers directory: a default location and an observable current directory
 * that may be null. It also adds the default directory to PATH and validates candidate
 * directories, with a blocking wrapper for validation.
 */
@file:JvmName("ShellLaunchersDirectoryManagerKt")

package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import okio.Path

interface ShellLaunchersDirectoryManager {
    val defaultDirectory: Path
    val launchersDirectory: StateFlow<Path?>
    val launchersDirectoryDisplayPath: String

    fun addDefaultDirectoryToPath()

    suspend fun validateDirectory(directory: String): ShellLaunchersDirectoryValidationResults
}

/**
 * Blocks the calling thread until validation finishes; displayPath is passed on unchanged as the
 * directory string.
 */
internal fun ShellLaunchersDirectoryManager.validateDirectoryBlocking(displayPath: String) = runBlocking {
  validateDirectory(displayPath)
}
