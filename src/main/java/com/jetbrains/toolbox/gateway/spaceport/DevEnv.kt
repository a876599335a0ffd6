package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

/**
 * A dev environment as the server lists it; the fields are those fetchSpaceportDevEnvironments
 * asks for.
 */
@Serializable
internal data class DevEnv(
    val id: String,
    val name: String,
    val state: String,
    val ideType: IdeType,
    val ideVersionDetails: IdeVersionDetails,
    val configurationSource: ConfigurationSource,
    val access: EnvironmentAccess = EnvironmentAccess(emptyList()),
    val vcsData: VcsData = VcsData(emptyList()),
    val delayedDeletion: DelayedDeletionData? = null,
    val sshConnectionParams: SshConnectionParams? = null,
    val project: Project? = null,
    val health: Health? = null,
    val resources: Resources? = null,
    val created: Datetime? = null,
    val updated: Datetime? = null,
    val externalId: String? = null,
    val number: Int? = null,
    val archived: Boolean = false,
    val shared: Boolean = false,
)

/**
 * The server's list of dev environments.
 */
@Serializable
internal data class DevEnvs(val data: List<DevEnv>)

/**
 * The environment that a create request made.
 */
@Serializable
data class DevEnvCreationResult(
    val id: String,
    val ideType: IdeType,
    val ideVersionDetails: IdeVersionDetails,
)

/**
 * A create request for a dev environment from a template.
 */
@Serializable
internal data class RdCreateDevEnv(val data: CreateDevEnv)

@Serializable
internal data class CreateDevEnv(
    val className: String,
    val devConfigurationId: String,
    val name: String,
    val reposToBranch: List<RepoWithBranch>,
    val parametersIdToKey: List<PersonalParameterMapping>,
    val warmupSnapshotId: String?,
)

/**
 * The best warmup snapshot for a template; a score of "NotFound" means none fits.
 */
@Serializable
internal data class WarmupResult(val warmup: Warmup? = null, val warmupScore: String) {
    @Serializable
    data class Warmup(val id: String)
}

/**
 * Where the agent and the IDE of an environment are reached through the server's relay.
 */
@Serializable
data class RdConnectionInfo(
    val toolboxAgentRelayLink: String? = null,
    val toolboxAgentRelayAuthData: String? = null,
    val relayLink: String? = null,
    val relayAuthData: String? = null,
    val channelId: String? = null,
    val controlPlaneHost: String? = null,
    val token: String? = null,
)
