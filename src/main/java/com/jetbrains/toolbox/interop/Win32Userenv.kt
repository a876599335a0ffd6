package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

/**
 * Basic Userenv wrapper around userenv.dll
 */
interface Win32Userenv : StdCallLibrary {
  /**
   * Retrieves the environment variables for the specified user. This block can then be passed to the CreateProcess function.
   *
   * @param lpEnvironment [out] pointer to the new environment block for the user specified by the token.
   * @param hToken [in] handle to a primary token that represents a user. The handle must have the TOKEN_QUERY access right.
   * @param inherit [in] indicates whether to inherit the current user's environment. TRUE to inherit the current process's environment; FALSE otherwise
   */
  fun CreateEnvironmentBlock(lpEnvironment: PointerByReference, hToken: WinNT.HANDLE, inherit: Boolean): Boolean

  /**
   * Frees environment variables created by calling the CreateEnvironmentBlock function.
   *
   * @param lpEnvironment [in] pointer to the environment block to be freed.
   */
  fun DestroyEnvironmentBlock(lpEnvironment: Pointer): Boolean

  companion object {
    /**
     * UNICODE_OPTIONS maps String arguments to the wide-char entry points. Unlike the Psapi and
     * shell32 bindings, this load is unguarded, so a missing userenv.dll fails on first access.
     * Blocks from CreateEnvironmentBlock must be freed with DestroyEnvironmentBlock.
     */
    val INSTANCE = Native.load("userenv", Win32Userenv::class.java, W32APIOptions.UNICODE_OPTIONS)
  }
}
