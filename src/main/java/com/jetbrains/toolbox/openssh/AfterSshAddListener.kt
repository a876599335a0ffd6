/*
 * Declares a suspending callback that receives an SshAddContext together with its SshAddResult.
 */
package com.jetbrains.toolbox.openssh

interface AfterSshAddListener {
    suspend fun afterSshAdd(sshContext: SshAddContext, sshResult: SshAddResult)
}
