/*
 * Declares a suspending callback that receives only an SshContext and returns nothing.
 */
package com.jetbrains.toolbox.openssh

interface AfterSshListener {
    suspend fun afterSsh(sshContext: SshContext)
}
