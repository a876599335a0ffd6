/*
 * Presents one dev environment, held in a StateFlow that callers keep updating, to the Toolbox
 * remote-dev API. It offers a fixed single-IDE list and a project list derived from the
 * environment's configuration, and hands out agent connections and SSH tunnel connectors. Both
 * connection providers share one per-view user id and call back into fetchRdConnectionInfo. That
 * function suspends until the environment reports the "Active" state, then asks the actions object
 * for connection data. The project list is computed at construction and recomputed only when
 * updateProjects is called.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.diagnostics.Logger
import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.environments.AgentConnectionBasedEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.CachedIdeStub
import com.jetbrains.toolbox.api.remoteDev.environments.CachedProjectStub
import com.jetbrains.toolbox.api.remoteDev.environments.ManualEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.PortForwardingCapableEnvironmentContentsView
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.ToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportAccount
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

class CodeCanvasContentsView internal constructor(
    private val devEnv: StateFlow<DevEnv>,
    private val actions: SpaceportActions,
    private val account: SpaceportAccount,
    private val logger: Logger,
    agentDistribution: ToolboxAgentDistributionProvider,
    pluginScope: CoroutineScope
) : AgentConnectionBasedEnvironmentContentsView, ManualEnvironmentContentsView, PortForwardingCapableEnvironmentContentsView {
    override val supportsRedeploy = true

    /**
     * Environment id, a dash and four random characters from a-z and 0-9, so an environment with
     * id X gives something like X-k3x9. It is drawn once per view instance, so a second view on
     * the same environment gets a different id.
     */
    private val userId = devEnv.value.id +
                         "-" +
                         ('a'..'z').plus('0'..'9').let { chars -> (1..4).map { chars.random() }.joinToString("") }

    private val agentConnectionProvider = SpaceportAgentConnectionProvider(
        pluginScope = pluginScope,
        agentProvider = agentDistribution,
        logger = logger,
        userId = userId,
        fetchRdConnectionInfo = ::fetchRdConnectionInfo
    )

    /**
     * The tunnel connector fixes the log prefix to "[ssh]" for every fetch, while the agent
     * provider passes its own prefix through the function reference.
     */
    private val hostTunnelConnectorProvider = SpaceportHostTunnelConnectorProvider(
        pluginScope = pluginScope,
        logger = logger,
        userId = userId,
        fetchRdConnectionInfo = {
            fetchRdConnectionInfo("[ssh]")
        }
    )

    /**
     * The list always holds exactly one IDE entry, and its product code is read once from the
     * environment value at construction.
     */
    override val ideListState: StateFlow<LoadableState<List<CachedIdeStub>>> = SingleStateFlow(
        LoadableState.Value(
            listOf(
                object : CachedIdeStub {
                    override val productCode = IdeConnectionHelper.getProductCode(
                        devEnv.value.ideType.toolboxId,
                        devEnv.value.ideVersionDetails.build
                    )

                    // Null stands for an unknown running state
                    override val isRunning = null
                }
            )
        )
    )

    /**
     * This is mutable so that updateProjects can replace the whole list.
     */
    override val projectListState: MutableStateFlow<LoadableState<List<CachedProjectStub>>> = MutableStateFlow(
        LoadableState.Value(getProjects(devEnv.value))
    )

    override fun getAgentConnectionHandle(redeploy: Boolean): AgentConnectionHandle =
        agentConnectionProvider.createAgentConnection(redeploy)

    private fun getProjectsFromRepos(env: DevEnv): List<CachedProjectStub> =
        env.vcsData.repositories.map {
            object : CachedProjectStub {
                override val path = "/mnt/jetbrains/work/${it.name}"

                override val name = it.name

                /**
                 * The location falls back from branch to commit to "default", and with no status
                 * at all it is also "default".
                 */
                override val location = it.status?.run { branch ?: commit } ?: "default"
            }
        }

    /**
     * The repository is matched by connection name. A matched status always yields a value, with
     * "default" when both branch and commit are null, so defaultBranch is consulted only when no
     * repository or no status matches.
     */
    private fun VcsData.currentBranch(repo: RepoConnectionWithBranch) =
        repositories.firstOrNull { it.name == repo.connection.name }?.status?.run { branch ?: commit ?: "default" }
        ?: repo.defaultBranch
        ?: "default"

    private fun getProjects(env: DevEnv): List<CachedProjectStub> {
        // An environment scheduled for deletion shows no projects.
        if (env.delayedDeletion != null) {
            return emptyList()
        }

        // Without repo connections, there is one project per repository in the VCS data.
        val repoConnections = env.configurationSource.devConfiguration.repoConnections
            ?: return getProjectsFromRepos(env)

        // Missing or empty project roots also fall back to per-repository projects.
        val projectRoots = env.configurationSource.devConfiguration.projectRoots?.takeUnless {
            it.isEmpty()
        }

        // A root is kept only if its externalRepoId equals some connection id. If every root is
        // dropped the result is an empty list, not the fallback, because mapNotNull never returns
        // null.
        return projectRoots?.mapNotNull { root ->
            val repo = repoConnections.firstOrNull { it.connection.id == root.externalRepoId } ?: return@mapNotNull null
            object : CachedProjectStub {
                override val path = "/mnt/jetbrains/work/${repo.connection.name}/${root.path}"

                override val name = repo.connection.name

                override val location = env.vcsData.currentBranch(repo)
            }
        } ?: getProjectsFromRepos(env)
    }

    /**
     * Each read of this property creates a new connector.
     */
    override val hostTunnelConnector get() =
        hostTunnelConnectorProvider.createConnector()

    private suspend fun fetchRdConnectionInfo(connectionLogPrefix: String) : RdConnectionInfo {
        val state = devEnv.value.state
        if (state != "Active") {
            logger.info("$connectionLogPrefix Environment is in state $state, waiting for it to become active")

            // This suspends until devEnv emits a value whose state is "Active", and it waits for
            // as long as no such value arrives.
            devEnv.first { it.state == "Active" }

            logger.info("$connectionLogPrefix Environment is now active")
        }

        // A failed Result is logged with the prefix and rethrown. A successful but null result
        // becomes an Exception with the message "No connection data". The id is read again after
        // any wait.
        return try {
                actions.fetchDevEnvConnectionData(account, devEnv.value.id).getOrThrow()
            }
            catch (e: Exception) {
                logger.error(e, "$connectionLogPrefix Failed to get connection info")
                throw e
            } ?: throw Exception("No connection data")
        }

    /**
     * The list is rebuilt from the given env, which need not be the current devEnv value.
     */
    internal fun updateProjects(env: DevEnv) {
        projectListState.value = LoadableState.Value(getProjects(env))
    }
}
