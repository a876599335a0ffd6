/*
 * Declares a suspending callback that takes an SshAddContext, with no result parameter.
 */
package com.jetbrains.toolbox.openssh

interface BeforeSshAddListener {
    suspend fun beforeSshAdd(sshContext: SshAddContext)
}
