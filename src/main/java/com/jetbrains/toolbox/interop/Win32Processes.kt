package com.jetbrains.toolbox.interop

import okio.Path

/**
 * Implementations return one Pid/Path pair per listed process.
 */
interface Win32Processes {
  /** List the processes running in the OS. */
  fun listProcesses(): List<Pair<Pid, Path>>
}
