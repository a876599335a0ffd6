/*
 * Describes tools on both sides of the catalogue: installed tools with their state and change
 * options, builds and tool descriptions that can be installed, and the results of install and
 * uninstall checks. Large texts and images travel as DataIdDto ids. Each type that implements
 * HasDataIds gathers the ids it holds, including those of nested DTOs, so a caller can fetch them
 * all through the data service. Files such as log archives travel as a MultipartBlobDto stream.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.agentNetworkApi.data.dto.HasDataIds
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressId
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.feed.SupportedLanguage
import com.jetbrains.toolbox.i18n.dto.LocalizableStringDto
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.Serializable

/**
 * An installed tool on the agent's side.
 */
@Serializable
data class ToolDescriptionDto(
    val toolId: ApplicationType,
    val toolName: String,
    val versionName: String,
    val buildNumber: BuildNumber,
    val state: StateDto,
    val executable: String?,
    val arguments: List<String>?,
    val changeOptions: ChangeOptionsDescriptionDto,
    val icon: DataIdDto.ImageIdDto?,
    val enterprise: EnterpriseDto?,
    val reSharper: Boolean?,
    val childTools: List<ChildToolDto>?,
    val whatsNewAvailable: Boolean,
    val otherVersionsAreAvailable: Boolean,
    val additionalLinks: List<ProductOverviewAdditionalLink>,
    val releaseDate: LocalDateTime?,
    val salesCode: String?,
    val vendor: String?,
    val isUnmanaged: Boolean?
) : HasDataIds {
    /**
     * Gathers the icon, then every id from changeOptions, then the child tools' icons, skipping
     * nulls and keeping duplicates; a null childTools list counts as empty. For example, an icon,
     * an update with a license HTML and a what's-new HTML, and one child with an icon give four
     * ids in that order.
     */
    override val allDataIds: List<DataIdDto>
        get() = listOfNotNull(icon) + changeOptions.allDataIds + childTools.orEmpty().mapNotNull { it.icon }

    /**
     * Every state exposes title, isInstalled and isCancelable, so code can read them without
     * matching the subclass; only UpdatePending, Updating and Terminal add fields of their own.
     */
    @Serializable
    sealed class StateDto {
        abstract val title: LocalizableStringDto
        abstract val isInstalled: Boolean
        abstract val isCancelable: Boolean

        @Serializable
        data class Idle(override val title: LocalizableStringDto, override val isInstalled: Boolean, override val isCancelable: Boolean) : StateDto()

        @Serializable
        data class Refreshing(override val title: LocalizableStringDto, override val isInstalled: Boolean, override val isCancelable: Boolean) : StateDto()

        @Serializable
        data class UpdatePending(
            override val title: LocalizableStringDto,
            override val isInstalled: Boolean,
            override val isCancelable: Boolean,
            val reason: LocalizableStringDto
        ) : StateDto()

        /**
         * progressState, when present, is the id to follow through the progress state service.
         */
        @Serializable
        data class Updating(
            override val title: LocalizableStringDto,
            override val isInstalled: Boolean,
            override val isCancelable: Boolean,
            val isLaunchable: Boolean,
            val configurator: LocalizableStringDto?,
            val progressState: NetworkProgressId?
        ) : StateDto()

        @Serializable
        data class ConfigurationPending(override val title: LocalizableStringDto, override val isInstalled: Boolean, override val isCancelable: Boolean) : StateDto()

        @Serializable
        data class Uninstalling(override val title: LocalizableStringDto, override val isInstalled: Boolean, override val isCancelable: Boolean) : StateDto()

        /**
         * Unlike the reason in UpdatePending, this reason may be null.
         */
        @Serializable
        data class Terminal(
            override val title: LocalizableStringDto,
            override val isInstalled: Boolean,
            override val isCancelable: Boolean,
            val reason: LocalizableStringDto?
        ) : StateDto()
    }
}

@Serializable
data class ChangeOptionsDescriptionDto(
    val update: AvailableToolBuildDto?,
    val skippedUpdate: AvailableToolBuildDto?,
    val downgrade: AvailableToolBuildDto?,
    val status: ChangeOptionsStatusDto,
    val failedUpdate: FailedUpdate?
) : HasDataIds {
    /**
     * Takes ids only from update, skippedUpdate and downgrade, in that order, and drops null
     * builds; status and failedUpdate add no ids.
     */
    override val allDataIds: List<DataIdDto>
        get() = listOfNotNull(update, skippedUpdate, downgrade).flatMap { it.allDataIds }
}

@Serializable
enum class ChangeOptionsStatusDto {
    Ok,
    Postponed,
    DirectoryIsNotWritable
}

/**
 * A build that can be installed; its texts come by reference.
 */
@Serializable
data class AvailableToolBuildDto(
    val buildNumber: BuildNumber,
    val toolId: ApplicationType,
    val toolName: String,
    val versionName: String,
    val displayName: String,
    val released: LocalDateTime?,
    val licenseAgreement: LicenseAgreement?,
    val whatsNew: WhatsNewDto?
) : HasDataIds {
    /**
     * The license HTML comes first, then the what's-new HTML if there is one; a missing license or
     * whatsNew adds nothing. With both present, the list has two ids.
     */
    override val allDataIds: List<DataIdDto>
        get() = listOfNotNull(licenseAgreement?.fullHtml) + whatsNew?.allDataIds.orEmpty()

    @Serializable
    data class LicenseAgreement(val fullHtml: DataIdDto.TextIdDto, val required: Boolean)
}

@Serializable
data class WhatsNewDto(val fullHtml: DataIdDto.TextIdDto?, val link: String?) : HasDataIds {
    /**
     * Empty when fullHtml is null, and one id otherwise.
     */
    override val allDataIds: List<DataIdDto> get() = listOfNotNull(fullHtml)
}

@Serializable
data class AvailableToolDescriptionDto(
    val description: DataIdDto.TextIdDto,
    val homeUrl: String,
    val additionalLinks: List<ProductOverviewAdditionalLink>?,
    val stableVersion: StableVersion
) : HasDataIds {
    /**
     * Always exactly one id, because description is not nullable.
     */
    override val allDataIds: List<DataIdDto> get() = listOf(description)

    @Serializable
    data class StableVersion(val name: String, val latestBuild: BuildNumber)
}

@Serializable
data class AvailableToolsListDto(val tools: List<Tool>, val fromTbe: ApplicationType?) : HasDataIds {
    /**
     * For each tool, in list order, takes icon, description and htmlDescription, each only when it
     * is not null. Two tools that have all three give six ids; a tool with only an icon adds one.
     */
    override val allDataIds: List<DataIdDto>
        get() = tools.flatMap { listOfNotNull(it.icon, it.description, it.htmlDescription) }

    @Serializable
    data class Tool(
        val id: ApplicationType,
        val name: String,
        val icon: DataIdDto.ImageIdDto?,
        val vendor: String?,
        val description: DataIdDto.TextIdDto?,
        val htmlDescription: DataIdDto.TextIdDto?,
        val launched: LocalDate?,
        val languages: List<SupportedLanguage>,
        val latestStableBuild: BuildNumber,
        val latestStableVersionName: String,
        val freshnessPeriod: FreshnessPeriod?,
        val salesCode: String?
    )
}

/**
 * Its icon is counted by ToolDescriptionDto.allDataIds; executable and arguments are not nullable
 * here, unlike on the parent tool.
 */
@Serializable
data class ChildToolDto(
    val title: String,
    val icon: DataIdDto.ImageIdDto?,
    val executable: String,
    val arguments: List<String>
)

@Serializable
data class EnterpriseDto(val notification: Notification?) {
    @Serializable
    data class Notification(val isExpired: Boolean, val deadline: Instant, val description: String)
}

/**
 * The stages a tool passes through; the revealed and explored calls in the tool service share the
 * names of the middle two.
 */
@Serializable
enum class FreshnessDto {
    Unseen,
    Revealed,
    Explored,
    Installed
}

/**
 * Pairs a freshness stage with the instant it lasts until; ToolManipulationService.toolFreshness
 * streams these per tool type.
 */
@Serializable
data class FreshnessPeriodDto(val freshness: FreshnessDto, val until: Instant)

/**
 * Three outcomes for a can- check: expected success, possible failure and certain failure; both
 * failure kinds carry a localizable reason.
 */
@Serializable
sealed class PreInstallCheckResultDto {
    @Serializable
    data object WillSucceedDto : PreInstallCheckResultDto()

    @Serializable
    data class MayFailDto(val reason: LocalizableStringDto) : PreInstallCheckResultDto()

    @Serializable
    data class WillFailDto(val reason: LocalizableStringDto) : PreInstallCheckResultDto()
}

/**
 * Returned by canUninstall; the data objects carry nothing, while Blocked, Running and the two
 * failure classes carry a text or a pid.
 */
@Serializable
sealed class UninstallResultDto {
    @Serializable
    data class Blocked(val by: String) : UninstallResultDto()

    @Serializable
    data class Running(val pid: Long) : UninstallResultDto()

    @Serializable
    data class UninstallerProcessFailure(val reason: String) : UninstallResultDto()

    @Serializable
    data class UnknownFailure(val reason: String) : UninstallResultDto()

    @Serializable
    data object DirectoryIsNotWritable : UninstallResultDto()

    @Serializable
    data object NotSupported : UninstallResultDto()

    @Serializable
    data object Success : UninstallResultDto()

    @Serializable
    data object UninstallerStarted : UninstallResultDto()

    @Serializable
    data object UninstallerUnavailable : UninstallResultDto()
}

/**
 * A file sent in parts: a begin, base64 parts, then an end or an error.
 */
@Serializable
sealed class MultipartBlobDto {
    @Serializable
    data class BeginDto(val contentType: String) : MultipartBlobDto()

    /**
     * Each part carries base64 text, so a reader decodes each part and appends it in the order the
     * parts arrive.
     */
    @Serializable
    data class PartDto(val base64Content: String) : MultipartBlobDto()

    @Serializable
    data class ErrorDto(val reason: String) : MultipartBlobDto()

    @Serializable
    data object EndDto : MultipartBlobDto()
}
