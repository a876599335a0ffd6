/*
 * Turns a toolbox URI whose path starts with /space/connect into a Space service connection,
 * taking the instance URL from its url query parameter.
 */
package com.jetbrains.toolbox.accounts.space

import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.datamodel.SpaceServiceConfig
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import java.net.URI
import org.tinylog.kotlin.Logger

class SpaceLoginProtocolHandler(private val serviceManager: ServiceManager): ProtocolHandler {
	override fun canHandle(uri: URI): Boolean = uri.host == "toolbox" && uri.path.startsWith("/space/connect")

	override suspend fun handle(uri: URI) {
		val url = uri.parseQuery()["url"]
		// Without url there is nothing to connect to, so it only logs and returns.
		if (url == null) {
			Logger.warn("No url param was provided: $uri")
			return
		}

		serviceManager.connect("space", SpaceServiceConfig(instanceUrl = url))
	}
}
