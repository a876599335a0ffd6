/*
 * Tunes the Swing event thread per platform: on macOS it sets the thread's QoS class through a
 * native pthread call, on Windows it raises the Java priority, and elsewhere it does nothing.
 * keepEventQueue ties a hidden native frame to a coroutine scope so AWT keeps running until that
 * scope's job ends.
 */
package com.jetbrains.toolbox.desktop

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.entry.QosClass
import java.awt.Dimension
import java.awt.Point
import java.util.concurrent.CancellationException
import javax.swing.JFrame
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import org.tinylog.kotlin.Logger

private fun setUserInteractiveQosClassForCurrentThread() {
  try {
    val qos = QosClass.UserInteractive
    // A zero relative priority keeps the class default; a non-zero return is the native error
    // code.
    val ret = DarwinPThread.instance.pthread_set_qos_class_self_np(qos.priority, 0)
    if (ret != 0) {
      val self = Thread.currentThread()
      Logger.warn(
        "Unable to set QoS class ${qos.name} for thread #${self.id} (${self.name}) (error code: $ret)"
      )
    }
  } catch (c: CancellationException) {
    // Rethrown so cancellation propagates instead of being logged as an error.
    throw c
  } catch (t: Throwable) {
    Logger.error(t)
  }
}


fun adjustEdtPriority() {
  // Queued onto the event dispatch thread, so currentThread below refers to that thread.
  SwingUtilities.invokeLater {
    when {
      OS.isMac -> setUserInteractiveQosClassForCurrentThread()
      OS.isWindows -> Thread.currentThread().priority = Thread.MAX_PRIORITY
    }
  }
}

// Hidden off-screen frame that keeps the AWT event queue alive until the scope completes
fun keepEventQueue(coroutineScope: CoroutineScope) {
  val frame = JFrame()
  frame.defaultCloseOperation = JFrame.HIDE_ON_CLOSE
  frame.size = Dimension(0, 0)
  frame.location = Point(-1000000, -1000000)
  frame.isVisible = false
  // addNotify makes the frame displayable without showing it, and AWT does not shut down on its
  // own while a displayable component exists.
  frame.addNotify()
  // Runs on normal completion, cancellation or failure, and disposing the frame lets AWT exit.
  coroutineScope.coroutineContext.job.invokeOnCompletion {
    frame.dispose()
  }
}
