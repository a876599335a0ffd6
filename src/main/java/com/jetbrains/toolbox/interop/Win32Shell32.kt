/*
 * Binds SHChangeNotify from shell32 through JNA, with the constants used to announce a
 * file-association change. If loading fails, INSTANCE becomes an object whose SHChangeNotify only
 * logs the load error.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary
import org.tinylog.kotlin.Logger

/** Basic Shell wrapper around shell32.dll */
interface Win32Shell32 : StdCallLibrary {
  fun SHChangeNotify(wEventId: Int, uFlags: Int, dwItem1: Pointer, dwItem2: Pointer)

  companion object {
    const val SHCNE_ASSOCCHANGED = 0x08000000

    const val SHCNF_IDLIST = 0x0000

    // Catching Throwable means creating INSTANCE never throws, even off Windows.
    val INSTANCE = try {
      Native.load("shell32", Win32Shell32::class.java)
    }
    catch (t: Throwable) {
      object : Win32Shell32 {
        override fun SHChangeNotify(wEventId: Int, uFlags: Int, dwItem1: Pointer, dwItem2: Pointer) {
          Logger.error("Dummy implementation is used because of $t")
        }
      }
    }
  }
}
