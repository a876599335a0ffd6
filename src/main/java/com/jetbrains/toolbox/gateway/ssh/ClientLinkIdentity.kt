package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.common.extensions.addFragmentParameter
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import java.net.URI

/**
 * The client shows which environment a join link leads to: its name and the provider it comes from
 * travel in the link's fragment.
 */
fun URI.addRemoteIdentity(environmentName: String): URI = addFragmentParameter("remoteId", environmentName)

fun URI.addPluginIdentity(providerId: DevEnvironmentProviderId): URI = addFragmentParameter("pluginId", providerId.id)
