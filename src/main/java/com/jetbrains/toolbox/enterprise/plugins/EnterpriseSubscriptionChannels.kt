package com.jetbrains.toolbox.enterprise.plugins

/**
 * The copy() method is private like the constructor, so instances are built only inside this
 * class.
 */
@ConsistentCopyVisibility
data class EnterpriseSubscriptionChannels private constructor(
  val selectedChannel: EnterprisePluginChannel,
  val serverDefinedChannel: EnterprisePluginChannel?
)
