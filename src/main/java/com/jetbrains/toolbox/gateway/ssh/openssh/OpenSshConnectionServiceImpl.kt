/*
 * Builds one OpenSshConnection per call, passing each connection the collaborators this service
 * holds. The askpass service is started with the gateway askpass handler on the service's scope,
 * and every connection created here shares that one instance. The SSH executable location is
 * passed as a state derived from the location holder rather than as a value read once.
 */
package com.jetbrains.toolbox.gateway.ssh.openssh

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.ssh.SshAuthenticationManager
import com.jetbrains.toolbox.gateway.ssh.SshConnection
import com.jetbrains.toolbox.gateway.ssh.SshConnectionService
import com.jetbrains.toolbox.gateway.ssh.SshExecutableLocation
import com.jetbrains.toolbox.gateway.ssh.SshOutputDumpImpl
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.openssh.OpenSshFactory
import com.jetbrains.toolbox.opensshAskpass.AskpassServiceStarter
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem

class OpenSshConnectionServiceImpl(
    private val sshExecutableLocation: SshExecutableLocation,
    private val authenticationManager: SshAuthenticationManager,
    private val dialogManager: DialogManager,
    private val openSshFactory: OpenSshFactory,
    openSshAskpassServiceStarter: AskpassServiceStarter,
    gatewayPromptHandler: GatewayAskpassHandler,
    private val preprocessor: SshConnectionInfoPreprocessor,
    private val fileSystem: FileSystem,
    private val sshOutputDumpImpl: SshOutputDumpImpl?,
    private val scope: CoroutineScope
) : SshConnectionService() {
    /**
     * Lazy, so the askpass service starts only when the first connection is created; Kotlin's
     * default lazy is synchronized, so concurrent first calls still start it once.
     */
    private val askpassService by lazy { openSshAskpassServiceStarter.start(gatewayPromptHandler, scope) }
    override suspend fun createNewSshConnection(
        devEnvironmentId: DevEnvironmentId,
        sshConnectionInfo: SshConnectionInfo
    ): SshConnection {
        return OpenSshConnection(
            devEnvironmentId,
            sshExecutableLocation.state.mapState {
                // The derived state holds null whenever no executable location is set.
                it?.location
            },
            sshConnectionInfo,
            askpassService,
            authenticationManager,
            preprocessor,
            openSshFactory,
            dialogManager,
            fileSystem,
            sshOutputDumpImpl,
            scope
        )
    }
}
