/*
 * JNA binding for the pthread QoS call, loaded lazily on first use, which only the macOS branch
 * reaches.
 */
package com.jetbrains.toolbox.desktop

import com.sun.jna.Library
import com.sun.jna.Native

interface DarwinPThread : Library {
  fun pthread_set_qos_class_self_np(qosClass: Int, relativePriority: Int): Int
  companion object {
    val instance: DarwinPThread by lazy { Native.load(DarwinPThread::class.java) }
  }
}
