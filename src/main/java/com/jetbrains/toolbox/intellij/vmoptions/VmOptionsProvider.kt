/*
 * Exposes a parsed VM options list, its Xmx option and system-property lookup.
 */
package com.jetbrains.toolbox.intellij.vmoptions

interface VmOptionsProvider {
  val options: List<VmOption>
  val xmx: VmOption.Xmx?
  fun getSystemProperty(name: String): VmOption?
}
