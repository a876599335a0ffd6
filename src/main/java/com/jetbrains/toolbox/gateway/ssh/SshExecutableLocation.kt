package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.openssh.SshExecutable
import kotlinx.coroutines.flow.StateFlow

/**
 * The ssh client that connections run; null while none is found.
 */
interface SshExecutableLocation {
    val state: StateFlow<SshExecutable?>
}
