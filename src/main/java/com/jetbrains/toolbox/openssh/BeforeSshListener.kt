/*
 * Declares a suspending callback that takes only an SshContext and returns nothing.
 */
package com.jetbrains.toolbox.openssh

interface BeforeSshListener {
    suspend fun beforeSsh(sshContext: SshContext)
}
