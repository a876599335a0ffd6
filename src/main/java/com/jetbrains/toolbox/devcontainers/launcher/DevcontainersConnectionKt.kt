package com.jetbrains.toolbox.devcontainers.launcher

import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentSettings
import kotlinx.rpc.RpcClient
import org.tinylog.kotlin.Logger

/**
 * Evaluated once; every devcontainer connection deploys with these default settings.
 */
internal val DEV_CONTAINER_DEPLOYMENT_SETTINGS = DeploymentSettings()

/**
 * What the environment does with each new RPC client: the client only serves the environment it
 * was made for, so it is logged against it.
 */
internal fun rpcConnectionHandler(environment: DevcontainerEnvironment): suspend (RpcClient) -> Unit = { client ->
    Logger.info("RPC client $client is serving environment ${environment.id}")
}
