/*
 * Wraps a TbeMachineConfig, and toString prints it inside the class name.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig

class ToolboxEnterpriseMachineConfigSuggestion(
  val config: TbeMachineConfig,
) {
  override fun toString(): String = "ToolboxEnterpriseMachineConfigSuggestion(config=$config)"
}
