@file:JvmName("ShellLaunchersDirectoryManagerKt")

package com.jetbrains.toolbox.shell

import kotlinx.coroutines.runBlocking

/**
 * Blocks the calling thread until validateDirectory finishes, for callers outside coroutines.
 */
internal fun ShellLaunchersDirectoryManager.validateDirectoryBlocking(displayPath: String) = runBlocking {
  validateDirectory(displayPath)
}
