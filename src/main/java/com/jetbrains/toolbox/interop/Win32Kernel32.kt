package com.jetbrains.toolbox.interop

import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.win32.StdCallLibrary

/**
 * JNA binding to kernel32. StdCallLibrary selects the stdcall calling convention that Win32 API
 * exports use.
 */
interface Win32Kernel32 : StdCallLibrary {
  /**
   * This function determines whether the specified process is running under WOW64 and also returns the machine architectures for both the
   * process and the host computer.
   */
  fun IsWow64Process2(hProcess: WinNT.HANDLE, pProcessMachine: WinDef.USHORTByReference, pNativeMachine: WinDef.USHORTByReference): Boolean
}
