/*
 * Connects to a remote Toolbox process in two stages: a handshake over the process's UTF-8 reader
 * and writer, then an RPC client built on the same process. During the handshake, questions about
 * concurrent users are answered by showing dialogs through the dialog manager. A failed handshake
 * returns Failure carrying that result and no RPC client is created. Otherwise the new client is
 * connected and returned wrapped in Success.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.rpc.model.HandshakeResult
import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import kotlinx.rpc.krpc.KrpcConfig
import kotlinx.rpc.krpc.rpcClientConfig
import kotlinx.rpc.krpc.serialization.json.json

class RemoteToolboxClientImpl(
    private val process: RemoteToolboxProcess,
    private val supportsRedeploy: Boolean,
    private val handshakeProcedure: HandshakeProcedure,
    private val exitTrigger: ExitTrigger,
    private val logMetrics: Boolean,
    private val selfSettings: StateFlow<SelfSettings>,
    private val dialogManager: DialogManager,
    private val clock: Clock,
    private val connectionScope: CoroutineScope,
) : RemoteToolboxClient {
    /**
     * Built once per instance with JSON serialization, and reused by every client that connect
     * creates.
     */
    private val rpcClientConfig: KrpcConfig.Client = rpcClientConfig {
        serialization {
            json()
        }
    }

    override suspend fun connect(): RpcConnectionResult {
        val decisions = object : ClientDecisions {
            override suspend fun shouldKickUsersAndConnect(userIdentity: String) =
                dialogManager.showConcurrentConnectionDialog(process.address, userIdentity)

            override suspend fun shouldCloseAgentAndRedeploy(concurrentUserIdentity: String?) =
                dialogManager.showShouldQuitServerWithConcurrentConnectionDialog(process.address,
                    concurrentUserIdentity ?: "")
        }

        // The handshake reads and writes the process streams directly, before any RPC client
        // exists on them.
        val res = handshakeProcedure.clientPart(process.reader, process.writer, decisions, supportsRedeploy)
        if (res is HandshakeResult.Failed) {
            return RpcConnectionResult.Failure(res)
        }

        val toolboxKrpcClient = RemoteToolboxRpcClient(
            rpcClientConfig,
            process,
            logMetrics,
            selfSettings,
            exitTrigger,
            clock = clock,
            connectionScope = connectionScope
        )

        // Called before Success is returned, so callers receive a client that has already been
        // told to connect.
        toolboxKrpcClient.connect()

        return RpcConnectionResult.Success(toolboxKrpcClient)
    }
}
