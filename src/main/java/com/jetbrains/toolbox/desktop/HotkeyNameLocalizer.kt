/*
 * Keeps AWT's platform resource bundle in step with the UI language on systems other than macOS. A
 * launched coroutine collects the language StateFlow and installs the matching bundle through the
 * internal AWTAccessor, so names AWT reads from those resources follow the language. collectLatest
 * drops an unfinished update when a newer language arrives, and failures are logged without
 * stopping collection.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.toolbox.desktop

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.i18n.UILanguage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger
import sun.awt.AWTAccessor
import sun.awt.resources.awt
import sun.awt.resources.awt_de
import sun.awt.resources.awt_es
import sun.awt.resources.awt_fr
import sun.awt.resources.awt_it
import sun.awt.resources.awt_ja
import sun.awt.resources.awt_ko
import sun.awt.resources.awt_pt_BR
import sun.awt.resources.awt_zh_CN
import sun.awt.resources.awt_zh_TW

fun localizeHotKeyNames(uiLanguage: StateFlow<UILanguage>, coroutineScope: CoroutineScope, os: OS.Type) {
  // macOS returns before anything is launched, so its AWT resources stay untouched.
  if (os == OS.Type.Mac) return
  coroutineScope.launch {
    uiLanguage.collectLatest { uiLanguage ->
      try {
        // Any language without a listed bundle falls back to the base awt bundle.
        val awtResourceBundle = when (uiLanguage) {
          UILanguage.DE -> awt_de()
          UILanguage.ES_ES -> awt_es()
          UILanguage.FR -> awt_fr()
          UILanguage.IT -> awt_it()
          UILanguage.JA -> awt_ja()
          UILanguage.KO -> awt_ko()
          UILanguage.PT_BR -> awt_pt_BR()
          UILanguage.ZH_CN -> awt_zh_CN()
          UILanguage.ZH_TW -> awt_zh_TW()
          else -> awt()
        }

        AWTAccessor.getToolkitAccessor().setPlatformResources(awtResourceBundle)
      }
      catch (t: Throwable) {
        // Catching here keeps the collector running, so the next language change is still applied.
        Logger.error(t, "Hotkeys names aren't set to $uiLanguage: ${t.message}")
      }

    }
  }
}
