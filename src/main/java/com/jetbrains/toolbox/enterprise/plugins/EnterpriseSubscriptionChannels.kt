package com.jetbrains.toolbox.enterprise.plugins

/**
 * The channel a user subscribed a plugin to in the tool, and the one the server defines.
 */
data class EnterpriseSubscriptionChannels(
  val selectedChannel: EnterprisePluginChannel,
  val serverDefinedChannel: EnterprisePluginChannel?
)
