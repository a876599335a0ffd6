/*
 * Three ways to handle a process output stream: drop it, pass each line to a callback, or write it
 * to a file. The interface is sealed, so `when` expressions over it are exhaustive.
 */
package com.jetbrains.toolbox.interop

import okio.Path

sealed interface ProcessOutputHandler {
    data object Discard : ProcessOutputHandler

    fun interface ReadLineByLine : ProcessOutputHandler {
        fun read(line: String)
    }

    data class RedirectToFile(val file: Path) : ProcessOutputHandler
}
