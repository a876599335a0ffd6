/*
 * Wraps a line-by-line process output handler. When debug logging is on, each received chunk is
 * logged line by line with a process and thread prefix, and then passed unchanged to the wrapped
 * handler.
 */
package com.jetbrains.toolbox.interop

import org.tinylog.kotlin.Logger

/**
 * An [ProcessOutputHandler.ReadLineByLine] wrapper that logs what's sent to it before forwarding along.
 */
class ReadLineByLineLoggingWrapper(private val handler: ProcessOutputHandler.ReadLineByLine) : ProcessOutputHandler.ReadLineByLine {
  override fun read(line: String) {
    // The prefix is built only when debug is enabled, so there is no extra cost otherwise.
    if (Logger.isDebugEnabled()) {
      val (processName, threadName) = getProcessLoggingContext()
      buildString {
        if (processName != null) {
          append("$processName: ")
        }
        append("[$threadName]: ")
      }.let { logMessagePrefix ->
        line.lineSequence().forEach { str ->
          Logger.debug(logMessagePrefix + str)
        }
      }
    }
    handler.read(line)
  }
}
