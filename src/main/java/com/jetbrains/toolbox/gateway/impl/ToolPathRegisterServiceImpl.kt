/*
 * Registers extra tool paths to scan in one development environment of a fixed provider, for
 * callers that expect a CompletableFuture. The environment is looked up through the environment
 * manager's state, and the code then waits until that environment publishes its raw interfaces.
 * Only then are the paths handed to the environment's plugin tool path provider.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.common.coroutines.flow.flatMapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.ToolPathRegisterService
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.future
import org.tinylog.kotlin.Logger
import java.util.concurrent.CompletableFuture

class ToolPathRegisterServiceImpl(
    private val provider: String,
    private val devEnvironmentManager: DevEnvironmentManager,
    private val coroutineScope: CoroutineScope
) : ToolPathRegisterService {

    /**
     * Returns at once; the future completes only after registerPathsToScan returns, and it fails
     * if that call throws.
     */
    override fun registerToolPaths(environmentId: String, toolPaths: List<String>): CompletableFuture<Unit> {
        Logger.info("Requested registering tool paths: ${toolPaths.joinToString(prefix = "[", postfix = "]")} for environment: $environmentId")

        // The work runs in the injected scope, so cancelling that scope also cancels the returned
        // future.
        return coroutineScope.future {
            val rawInterfacesState = with(DevEnvironmentManagerExtensions) {
                devEnvironmentManager.environmentState(
                    DevEnvironmentId(DevEnvironmentProviderId(provider), environmentId)
                )
            }.flatMapState {
                // A missing environment, or one without raw interfaces yet, maps to a constant
                // null state, so firstNotNull keeps waiting and follows later environment updates
                // instead of failing.
                it?.rawInterfaces ?: SingleStateFlow(null)
            }

            // Suspends until the environment exposes its raw interfaces
            val rawInterfaces = rawInterfacesState.firstNotNull()

            // This second log marks the point where the interfaces are available, which is
            // separate from the request log above.
            Logger.info("Registering tool paths: ${toolPaths.joinToString(prefix = "[", postfix = "]")} for environment: $environmentId")
            rawInterfaces.pluginApiToolPathProviderService.registerPathsToScan(toolPaths)
        }
    }
}
