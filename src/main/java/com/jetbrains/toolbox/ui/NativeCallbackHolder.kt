/*
 * Keeps JNA callbacks strongly referenced, because the list is never cleared, so native code can
 * keep calling them.
 */
package com.jetbrains.toolbox.ui

import com.sun.jna.Callback

internal object NativeCallbackHolder {
    private val nativeCallbacks = mutableListOf<Callback>()

    fun <T : Callback> hold(callback: T): T {
      nativeCallbacks.add(callback)
      return callback
    }
}
