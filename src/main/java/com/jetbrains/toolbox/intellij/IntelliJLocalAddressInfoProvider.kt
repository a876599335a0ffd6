/*
 * Declares suspending lookups of an IntelliJ base URL and token, from a tool instance's default
 * vmoptions or from an IDE connection; each may return null.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.tools.model.ToolInstance

interface IntelliJLocalAddressInfoProvider {
    suspend fun fromDefaultVmoptions(toolInstance: ToolInstance): IntelliJLocalAddressInfo?
    suspend fun fromIdeConnection(ideConnection: IdeConnection): IntelliJLocalAddressInfo?
}
