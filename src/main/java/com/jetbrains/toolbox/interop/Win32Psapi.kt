package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.common.platform.OS
import com.sun.jna.Library
import com.sun.jna.Native
import org.tinylog.kotlin.Logger

interface Win32Psapi : Library {
  /**
   * Retrieves the process identifier for each process object in the system.
   *
   * @param lpidProcess [Out] pointer to an array that receives the process identifiers.
   * @param cb [In] The size of the pProcessIds array, in bytes.
   * @param cbNeeded [Out] The number of bytes returned in the pProcessIds array.
   */
  fun EnumProcesses(lpidProcess: IntArray, cb: Int, cbNeeded: IntArray): Boolean

  companion object {
    /**
     * Null on non-Windows hosts and when Psapi cannot be loaded, so callers must treat null as
     * "process features unavailable".
     */
    val INSTANCE = if (OS.isWindows) {
      try {
        Native.load("Psapi", Win32Psapi::class.java)
      }
      catch (e: UnsatisfiedLinkError) {
        // A load failure is logged and swallowed rather than rethrown.
        Logger.warn(e, "Unable to load Psapi.dll, skipping any process-related functionality")
        null
      }
    }
    else null
  }
}
