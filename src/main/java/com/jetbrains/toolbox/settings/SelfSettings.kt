/*
 * Defines the serializable root settings tree with defaults for every key, a per-project record of
 * where and when each project was hidden, and helpers over InternalSettings. The file-level
 * annotation makes any Duration property declared in this file serialize as whole milliseconds.
 * markProjectHidden returns a new copy instead of mutating, so a caller such as
 * SettingsManager.updateSettings must return that copy for the change to take effect.
 */
@file:UseSerializers(serializerClasses = [DurationAsWholeMillisecondsSerializer::class])

package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.serialization.DurationAsWholeMillisecondsSerializer
import com.jetbrains.toolbox.i18n.UILanguage
import java.time.ZoneId
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import java.time.format.DateTimeFormatter
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers

/**
 * The app's own settings, stored as JSON by [SettingsStorage]; missing keys take these defaults.
 */
@Serializable
data class SelfSettings(
    val ui: UISettings = UISettings(),
    val update: UpdateSettings = UpdateSettings(),
    val tools: ToolsSettings = ToolsSettings(),
    val statistics: StatisticsSettings = StatisticsSettings(),
    val proxy: ProxySettings = ProxySettings(),
    val network: NetworkSettings = NetworkSettings(),
    val advanced: AdvancedSettings = AdvancedSettings(),
    val internal: InternalSettings = InternalSettings(),
    val ordering: OrderingSettings = OrderingSettings(),
    @SerialName("shell_scripts") val shellScripts: ShellScriptsSettings = ShellScriptsSettings(),
    @SerialName("jetbrains_account") val jetBrainsAccount: JetBrainsAccountSettings = JetBrainsAccountSettings(),
    @SerialName("ide_services") val ideServices: IdeServicesSettings = IdeServicesSettings(),
    val autostart: Boolean = true,
    @SerialName("start_menu_shortcut") val startMenuShortcut: Boolean = true,
    @SerialName("install_location") val installDirectoryForTools: String? = null,
    val projects: Map<String, ProjectSettings> = emptyMap(),
) {
    /**
     * Has only a getter and no backing field, so serialization neither writes nor reads it.
     */
    val supportedLanguages: List<UILanguage>
        get() = UILanguage.entries

    /**
     * Project ids hidden from [from], with the time each was hidden.
     */
    fun getHiddenProjects(from: ProjectSettings.HiddenFrom): Map<String, Instant> =
        projects.mapNotNull { (id, project) -> project.hidden[from]?.let { id to it } }.toMap()

    /**
     * Hides the project from [from] (now), or shows it again when [value] is false.
     */
    fun markProjectHidden(projectId: String, value: Boolean, from: ProjectSettings.HiddenFrom): SelfSettings {
        // An unknown id starts from a default ProjectSettings, so either call adds an entry for
        // it.
        val project = projects[projectId] ?: ProjectSettings()
        // Plus overwrites an existing timestamp, so hiding again refreshes it; minus on an absent
        // key leaves the map unchanged.
        val hidden = if (value) project.hidden + (from to Clock.System.now()) else project.hidden - from
        // Only this one entry of the projects map is replaced.
        return copy(projects = projects + (projectId to project.copy(hidden = hidden)))
    }
}


/**
 * True only when both flags are on.
 */
fun InternalSettings.isStationMode(): Boolean = multiWindowMode && showAiChat

val InternalSettings.useStaging: Boolean
    get() = toolFeedSource == ToolFeedSource.STAGING

/**
 * Prints local time with milliseconds but no offset, using the default zone read once when this
 * value is initialized.
 */
val TOOLBOX_FORMATTER: DateTimeFormatter = DateTimeFormatter
    .ofPattern("yyyy-MM-dd'T'HH:mm:ss'.'SSS")
    .withZone(ZoneId.systemDefault())
