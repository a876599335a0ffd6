package com.jetbrains.toolbox.entry

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.debug.DebugProbes

/**
 * Coroutine dumps through the coroutines debug probes, for the thread dumps of snapshot builds.
 */
@OptIn(ExperimentalCoroutinesApi::class)
object CoroutineDumper {
  fun enableCoroutineDump() {
    DebugProbes.enableCreationStackTraces = false
    DebugProbes.install()
  }

  /**
   * With [stripDump] only the coroutines and their states are kept, not their stack frames.
   */
  fun dumpCoroutines(stripDump: Boolean): String {
    if (!DebugProbes.isInstalled) return "Coroutine dump is not enabled"
    val out = ByteArrayOutputStream()
    PrintStream(out, true, Charsets.UTF_8).use { DebugProbes.dumpCoroutines(it) }
    val dump = out.toString(Charsets.UTF_8)
    return if (stripDump) dump.lineSequence().filterNot { it.trimStart().startsWith("at ") }.joinToString("\n") else dump
  }
}
