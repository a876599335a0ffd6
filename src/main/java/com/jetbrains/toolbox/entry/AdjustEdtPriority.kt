/*
 * Raises the Swing event thread's scheduling priority: on macOS through the native pthread QoS
 * call, on Windows through Java thread priority, and elsewhere not at all.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.common.platform.OS
import java.util.concurrent.CancellationException
import javax.swing.SwingUtilities
import org.tinylog.kotlin.Logger

internal fun adjustEdtPriority() {
    // Runs on the event thread, since both calls change only the current thread.
    SwingUtilities.invokeLater {
        if (OS.isMac) {
            setUserInteractiveQosClassForCurrentThread()
        } else {
            if (OS.isWindows) {
                Thread.currentThread().priority = 10
            }
        }
    }
}

private fun setUserInteractiveQosClassForCurrentThread() {
    try {
        val qos = QosClass.UserInteractive
        val ret = DarwinPThread.instance.pthread_set_qos_class_self_np(qos.priority, 0)
        if (ret != 0) {
            val self = Thread.currentThread()
            Logger.warn("Unable to set QoS class ${qos.name} for thread #${self.id} (${self.name}) (error code: $ret)")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Logger.error(e)
    }
}
