/*
 * Shows the configured company name as a link pointing to the configured server URL.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import org.jetbrains.crystal.Link

@Composable
internal fun NarrowMainHeaderLink(actualConfig: TbeMachineConfig) {
  Link(
    text = actualConfig.companyName,
    url = actualConfig.tbeServerUrl
  )
}
