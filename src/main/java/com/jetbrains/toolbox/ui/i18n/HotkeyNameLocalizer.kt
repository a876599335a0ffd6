/*
 * Keeps AWT's platform resource bundle in step with the UI language, so key names in AWT shortcut
 * text follow that language. A coroutine in the given scope collects the language flow. For each
 * value it installs the matching sun.awt.resources bundle through the toolkit accessor, or the
 * base bundle for any unlisted language. On macOS nothing is started.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.toolbox.ui.i18n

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

internal fun localizeHotKeyNames(uiLanguage: StateFlow<UILanguage>, coroutineScope: CoroutineScope, os: OS.Type) {
  if (os == OS.Type.Mac) return

  coroutineScope.launch {
    // A StateFlow emits its current value first, so the bundle is set straight away. collectLatest
    // drops work for a language once a newer one arrives.
    uiLanguage.collectLatest { language ->
      try {
        AWTAccessor
          .getToolkitAccessor()
          .setPlatformResources(
            when (language) {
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
            })
      }
      catch (t: Throwable) {
        // A failure is only logged, so collection goes on and later language changes are still
        // applied.
        Logger.error(t, "Hotkeys names aren't set to $language: ${t.message}")
      }
    }
  }
}
