/*
 * Returns the last non-blank line of a process's output, read to its end on the IO dispatcher.
 */
package com.jetbrains.toolbox.docker.io

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun Process.lastLineInOutput(): String? = withContext(Dispatchers.IO) {
    inputStream.bufferedReader()
        .lineSequence()
        .filter { it.isNotBlank() }
        .lastOrNull()
}
