/*
 * Binds the Darwin pthread QoS call through JNA, loading the native library lazily on first use.
 */
package com.jetbrains.toolbox.entry

import com.sun.jna.Library
import com.sun.jna.Native

internal interface DarwinPThread : Library {
    fun pthread_set_qos_class_self_np(priority: Int, relativePriority: Int): Int

    companion object {
        val instance: DarwinPThread by lazy {
            Native.load(DarwinPThread::class.java)
        }
    }
}
