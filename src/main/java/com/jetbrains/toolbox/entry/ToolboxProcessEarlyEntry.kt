package com.jetbrains.toolbox.entry

import kotlin.system.exitProcess

/**
 * The process's start: records when it began and turns the app's start result into its fate.
 */
object ToolboxProcessEarlyEntry {
  @JvmStatic
  var earliestTimestamp: Long = 0L

  @JvmStatic
  var startupTimeReported: Boolean = false

  @JvmStatic
  fun main(args: Array<String>) {
    earliestTimestamp = System.nanoTime()
    // The plugin API is on the app's own class path.
    when (ToolboxEntry.startToolboxMain(args, ToolboxProcessEarlyEntry::class.java.classLoader)) {
      null -> exitProcess(1)
      true -> exitProcess(0)
      // The app's own threads may all be daemons, so this one waits; the app ends through its
      // exit trigger.
      false -> Thread.currentThread().join()
    }
  }
}
