/*
 * Protocol handler for enterprise invitations that also handles machine-config URLs and reads and
 * validates suggestions.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.protocolhandler.ProtocolHandler

interface EnterpriseInvitationManager : ProtocolHandler {

    suspend fun handleMachineConfigUrl(url: String)

    /**
     * Returns a suggestion read from url, or null.
     */
    suspend fun readAndValidate(url: String): ToolboxEnterpriseMachineConfigSuggestion?

    fun done()
}
