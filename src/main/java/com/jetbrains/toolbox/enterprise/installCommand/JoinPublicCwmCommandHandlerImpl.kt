/*
 * Handles a public Code With Me join command by passing the command's session URL straight to the
 * join service, with no account or login check.
 */
package com.jetbrains.toolbox.enterprise.installCommand

import com.jetbrains.toolbox.installCommands.InstallCommand
import com.jetbrains.toolbox.installCommands.JoinPublicCwmCommandHandler
import com.jetbrains.toolbox.jbclient.CodeWithMeJoinService

class JoinPublicCwmCommandHandlerImpl(
    private val joinService: CodeWithMeJoinService,
) : JoinPublicCwmCommandHandler {
    override suspend fun handle(installCommand: InstallCommand.JoinPublicCwm) {
        joinService.join(installCommand.sessionURL)
    }
}
