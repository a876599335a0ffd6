/*
 * Handles a command to join an IDE Services server. It converts the command's machine config URL
 * to a string and hands it to the enterprise invitation manager, and adds no checks of its own.
 */
package com.jetbrains.toolbox.enterprise.installCommand

import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.installCommands.InstallCommand
import com.jetbrains.toolbox.installCommands.JoinTbeCommandHandler

class JoinTbeCommandHandlerImpl(private val enterpriseInvitationManager: EnterpriseInvitationManager) :
    JoinTbeCommandHandler {
    override suspend fun handle(installCommand: InstallCommand.JoinTbe) {
        enterpriseInvitationManager.handleMachineConfigUrl(installCommand.machineConfigUrl.toString())
    }
}
