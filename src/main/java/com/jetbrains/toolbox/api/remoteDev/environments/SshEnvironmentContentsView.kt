package com.jetbrains.toolbox.api.remoteDev.environments

import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentSettings
import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo

/**
 * An environment reached over SSH; the app deploys the agent there.
 */
interface SshEnvironmentContentsView : EnvironmentContentsView {
    suspend fun getConnectionInfo(): SshConnectionInfo

    val deploymentSettings: DeploymentSettings get() = DeploymentSettings()
}
