/*
 * In snapshot builds, turns on coroutine dumping and hooks it into JBR's jstack, so JBR thread
 * dumps also carry a stripped coroutine dump. The reopen listener is only stored here, for other
 * code to read.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.JBR
import com.jetbrains.toolbox.Build
import java.awt.desktop.AppReopenedListener

object JBRSetup {
  var listener: AppReopenedListener? = null
  
  fun setupJBR() {
    if (Build.isSNAPSHOT) {
      CoroutineDumper.enableCoroutineDump()

      // Appends a coroutine dump to JBR thread dumps
      JBR.getJstack()?.includeInfoFrom {
        """
      ---------- Coroutine dump ----------
      ${CoroutineDumper.dumpCoroutines(stripDump = true)}
      """.trimIndent()
      }
    }
  }

  fun setupOpenWindowEventListener(listener: AppReopenedListener) {
    JBRSetup.listener = listener
  }

}
