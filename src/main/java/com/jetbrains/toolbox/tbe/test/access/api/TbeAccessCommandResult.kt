/*
 * Defines a closed set of serializable result values, each a subclass of one sealed base, so
 * kotlinx.serialization can encode any of them polymorphically and a receiver can decode the base
 * type and branch exhaustively with when. Most variants wrap a single payload, while Failed
 * carries a reason string in place of data.
 */
package com.jetbrains.toolbox.tbe.test.access.api

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.EuaConfig
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed class TbeAccessCommandResult {

    @Serializable
    object Ok : TbeAccessCommandResult()

    @Serializable
    data class ListOfStrings(val list: List<String>) : TbeAccessCommandResult()

    @Serializable
    data class AvailableIdes(val ides: List<Ide>) : TbeAccessCommandResult()

    @Serializable
    data class InstalledIdes(val ides: List<Ide>) : TbeAccessCommandResult()

    @Serializable
    data class Failed(val reason: String) : TbeAccessCommandResult()

    @Serializable
    data class AppState(val globalState: GlobalState, val activeAccount: EnterpriseAccount?) : TbeAccessCommandResult()

    @Serializable
    data class LongValue(val value: Long?) : TbeAccessCommandResult()

    @Serializable
    data class IdeVersions(val versions: List<VersionInfo>) : TbeAccessCommandResult()

    @Serializable
    data class Bool(val value: Boolean) : TbeAccessCommandResult()

    /**
     * okio Path has no built-in serializer, so OkioPathSerializer supplies the encoding for this
     * field.
     */
    @Serializable
    data class LogsPath(@Serializable(OkioPathSerializer::class) val path: Path) : TbeAccessCommandResult()

    @Serializable
    data class LocalToolInfo(val vmOptionPath: String?, val configPath: String?, val installationPath: String, val buildNumber: String) : TbeAccessCommandResult()

    @Serializable
    data class RemoteDevToolsInfo(val backend: ToolInfo, val frontend: ToolInfo) : TbeAccessCommandResult()

    /**
     * Both fields default to null, so input lacking either key still decodes.
     */
    @Serializable
    data class EndUserAgreement(
        var accepted: Boolean? = null,
        var lastAccepted: BuildNumber? = null
    ) : TbeAccessCommandResult()

    @Serializable
    data class EuaConfigData(
        val config: EuaConfig
    ) : TbeAccessCommandResult()

    @Serializable
    data class ToolVersion(
        val toolName: String,
        val versionName: String,
        val buildNumber: BuildNumber,
        val ordinalBuildNumber: BuildNumber?
    ) : TbeAccessCommandResult()

    /**
     * This is not a result variant; it only describes the backend and the frontend inside
     * RemoteDevToolsInfo.
     */
    @Serializable
    data class ToolInfo(
        val id: IdeId,
        val version: String,
        val installationPath: String,
        val channelId: String,
        val defaultConfigDir: String,
        )

}
