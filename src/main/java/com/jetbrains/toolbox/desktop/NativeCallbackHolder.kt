package com.jetbrains.toolbox.desktop

import com.sun.jna.Callback

object NativeCallbackHolder {
  // Keeps strong references so native code never calls a garbage-collected callback
  fun <T: Callback> hold(callback: T): T = callback.also { nativeCallbacks.add(it) }

  /**
   * Entries are never removed, so every held callback stays reachable for the life of the process.
   */
  private val nativeCallbacks: MutableList<Callback> = mutableListOf()
}
