/*
 * Lists every command test access can decode. Each subclass has a serial name equal to its class
 * name, and the JSON must give that name to select it. Commands without input are data objects;
 * the rest are data classes whose properties become JSON fields next to the type.
 */
package com.jetbrains.toolbox.tbe.test.access.api

import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.tools.model.UpdateFilter
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A test-access command, sent as JSON to the built-in web server; `type` names the command.
 */
@Serializable
sealed class TbeAccessCommand {
    /**
     * Has no fields, so the whole valid body is its type alone.
     */
    @Serializable @SerialName("Healthcheck") data object Healthcheck : TbeAccessCommand()
    @Serializable @SerialName("CompleteTechnicalOnboarding") data object CompleteTechnicalOnboarding : TbeAccessCommand()
    @Serializable @SerialName("ListIdes") data object ListIdes : TbeAccessCommand()
    /**
     * IdeId is an inline value class, so the id is a plain JSON string, e.g.
     * {"type":"ListIdeVersions","id":"X"}.
     */
    @Serializable @SerialName("ListIdeVersions") data class ListIdeVersions(val id: IdeId) : TbeAccessCommand()
    @Serializable @SerialName("ListInstalledIdes") data object ListInstalledIdes : TbeAccessCommand()
    /**
     * Serial names must match exactly, including case: JoinTBE here but LeaveTbe below.
     */
    @Serializable @SerialName("JoinTBE") data object JoinTBE : TbeAccessCommand()
    @Serializable @SerialName("AwaitJoinTBE") data object AwaitJoinTBE : TbeAccessCommand()
    /**
     * version has a default, so it may be left out of the JSON, and it is then null.
     */
    @Serializable @SerialName("InstallIde") data class InstallIde(val id: IdeId, val version: String? = null) : TbeAccessCommand()
    @Serializable @SerialName("CheckIfJoinedTBE") data object CheckIfJoinedTBE : TbeAccessCommand()
    @Serializable @SerialName("RunIde") data class RunIde(val id: IdeId) : TbeAccessCommand()
    @Serializable @SerialName("UninstallIde") data class UninstallIde(val id: IdeId) : TbeAccessCommand()
    @Serializable @SerialName("LeaveTbe") data object LeaveTbe : TbeAccessCommand()
    @Serializable @SerialName("CheckIfUpdateAvailable") data class CheckIfUpdateAvailable(val id: IdeId) : TbeAccessCommand()
    @Serializable @SerialName("Update") data class Update(val id: IdeId) : TbeAccessCommand()
    /**
     * quality is decoded by UpdateFilter's own serializer.
     */
    @Serializable @SerialName("ChangeIdeUpdateQuality") data class ChangeIdeUpdateQuality(val id: IdeId, val quality: UpdateFilter) : TbeAccessCommand()
    @Serializable @SerialName("CheckIfDowngradeAvailable") data class CheckIfDowngradeAvailable(val id: IdeId) : TbeAccessCommand()
    @Serializable @SerialName("Downgrade") data class Downgrade(val id: IdeId) : TbeAccessCommand()
    @Serializable @SerialName("CheckForUpdates") data object CheckForUpdates : TbeAccessCommand()
    /**
     * Like the other id-only commands, its body is the type plus one id string.
     */
    @Serializable @SerialName("ResetSettings") data class ResetSettings(val id: IdeId) : TbeAccessCommand()
    @Serializable @SerialName("GetAppState") data object GetAppState : TbeAccessCommand()
    @Serializable @SerialName("ExitToolbox") data object ExitToolbox : TbeAccessCommand()
    @Serializable @SerialName("CheckIfToolboxVersionRestricted") data object CheckIfToolboxVersionRestricted : TbeAccessCommand()
    @Serializable @SerialName("GetInstalledIdeInfo") data class GetInstalledIdeInfo(val id: IdeId) : TbeAccessCommand()
    /**
     * AccountData is decoded by its own serializer, as Connection is in the remote commands below.
     */
    @Serializable @SerialName("Login") data class Login(val accountData: AccountData) : TbeAccessCommand()
    @Serializable @SerialName("Logout") data object Logout : TbeAccessCommand()
    @Serializable @SerialName("AuthorizeOnAgent") data class AuthorizeOnAgent(val connection: Connection, val accountData: AccountData) : TbeAccessCommand()
    @Serializable @SerialName("InstallRemoteIde") data class InstallRemoteIde(val connection: Connection, val ideId: IdeId) : TbeAccessCommand()
    /**
     * projectPath defaults to null and may be left out.
     */
    @Serializable @SerialName("RunIdeInRemoteDev") data class RunIdeInRemoteDev(val connection: Connection, val ideId: IdeId, val projectPath: String? = null) : TbeAccessCommand()
    @Serializable @SerialName("CreateRemoteSshEnvironment") data class CreateRemoteSshEnvironment(val connection: Connection) : TbeAccessCommand()
    @Serializable @SerialName("CollectRemoteLogs") data class CollectRemoteLogs(val connection: Connection, val backendChannelId: String) : TbeAccessCommand()
    @Serializable @SerialName("ShowWindow") data object ShowWindow : TbeAccessCommand()
    @Serializable @SerialName("HideWindow") data object HideWindow : TbeAccessCommand()
    @Serializable @SerialName("GetHandledUrls") data object GetHandledUrls : TbeAccessCommand()
    @Serializable @SerialName("IsLocalToolRunning") data class IsLocalToolRunning(val id: IdeId) : TbeAccessCommand()
    /**
     * Unlike the other commands, the tool id here is a plain String, not IdeId; both appear in
     * JSON as strings.
     */
    @Serializable @SerialName("IsRemoteToolRunning") data class IsRemoteToolRunning(val connection: Connection, val id: String) : TbeAccessCommand()
    /**
     * All three fields are required, and feedSource and updateFilter are decoded by their own
     * serializers.
     */
    @Serializable @SerialName("UpdateToolbox") data class UpdateToolbox(val feedSource: ToolFeedSource, val feedUrl: String, val updateFilter: UpdateFilter) : TbeAccessCommand()
    @Serializable @SerialName("GetToolboxInfo") data object GetToolboxInfo : TbeAccessCommand()
    @Serializable @SerialName("GetUserPreferences") data class GetUserPreferences(val path: String, val key: String) : TbeAccessCommand()
    @Serializable @SerialName("GetUserAgreementConfig") data object GetUserAgreementConfig : TbeAccessCommand()
    @Serializable @SerialName("GetUserAgreement") data object GetUserAgreement : TbeAccessCommand()
    /**
     * Takes the EndUserAgreement type nested in TbeAccessCommandResult, so its JSON fields are the
     * ones that type declares.
     */
    @Serializable @SerialName("UpdateUserAgreement") data class UpdateUserAgreement(val agreement: TbeAccessCommandResult.EndUserAgreement) : TbeAccessCommand()
    /**
     * enabled has no default and must be present.
     */
    @Serializable @SerialName("EnableStatistics") data class EnableStatistics(val enabled: Boolean) : TbeAccessCommand()
    /**
     * force has no default and must be present.
     */
    @Serializable @SerialName("CleanUpDownloadCache") data class CleanUpDownloadCache(val force: Boolean) : TbeAccessCommand()
    @Serializable @SerialName("GetDownloadCacheSize") data object GetDownloadCacheSize : TbeAccessCommand()
    /**
     * Like the other data objects, its JSON is just the type field.
     */
    @Serializable @SerialName("GetInstalledPlugins") data object GetInstalledPlugins : TbeAccessCommand()
}
