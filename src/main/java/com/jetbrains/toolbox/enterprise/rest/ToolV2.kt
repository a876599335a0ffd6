/*
 * Holds one tool's enterprise configuration in serializable form and renders it as a one-line
 * description. The configuration covers the app type, build, VM options, disabled and enabled
 * plugins, plugin rules, optional Toolbox settings and notifications. VM options are read through
 * a custom deserializer. Every field except appType and build has a default, so input may omit
 * them. buildDescription only reads the fields and keeps no state outside its local builder.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

@Serializable
data class ToolV2(
    val appType: ApplicationType,
    val build: BuildNumber,
    @Serializable(with = VmOptionsV2Deserializer::class) val vmOptions: VmOptionsV2 = VmOptionsV2(),
    val disabledPlugins: DisabledPluginOptionsV2 = DisabledPluginOptionsV2(),
    val enabledPlugins: EnabledPluginOptionsV2 = EnabledPluginOptionsV2(),
    val pluginRules: List<PluginRule>? = null,
    val toolboxSettings: EnterpriseToolboxSettings? = null,
    val notifications: ToolNotifications = ToolNotifications()
) {
    /**
     * Appends a header, then one section per non-empty list, then the optional toolboxSettings,
     * and ends with notifications. compact defaults to true, so callers get truncated lists unless
     * they pass false. pluginRules never appears in the output.
     */
    fun buildDescription(compact: Boolean = true): String {
        val output = buildString {
            append("ToolV2(appType=$appType; build=$build; ")
            // In compact mode each list is cut to its first 15 entries
            val enterpriseVmOptions = vmOptions.enterpriseVmOptions.let {
                if (compact)
                    it.take(15)
                else
                    it
            }

            // The this@ToolV2 qualifier is needed because this local val shadows the property of
            // the same name.
            val disabledPlugins = this@ToolV2.disabledPlugins.disabled.let {
                if (compact)
                    it.take(15)
                else
                    it
            }

            val notDisabledPlugins = this@ToolV2.disabledPlugins.notDisabled.let {
                if (compact)
                    it.take(15)
                else
                    it
            }


            val autoInstalledPlugins = enabledPlugins.autoInstalled.let {
                if (compact)
                    it.take(15)
                else
                    it
            }
            // Empty lists produce no section at all: with no options or plugins and null settings
            // the result is "ToolV2(appType=…; build=…; notifications=…)".
            if (enterpriseVmOptions.isNotEmpty()) {
                append("enterpriseVmOptions=")
                // Items are joined with ", " and each section ends with "; ".
                enterpriseVmOptions.forEachIndexed {idx, v ->
                    if (idx != 0) append(", ")
                    append("[value=${v.option.value}; provisionMode=${v.provisionMode}]")
                }
                append("; ")
            }

            if (disabledPlugins.isNotEmpty()) {
                append("disabledPlugins=")
                disabledPlugins.forEachIndexed { idx, v ->
                    if (idx != 0) append(", ")
                    append("[value=${v.value}; forced=${v.forced}]")
                }
                append("; ")
            }
            if (notDisabledPlugins.isNotEmpty()) {
                append("notDisabledPlugins=")
                notDisabledPlugins.forEachIndexed { idx, v ->
                    if (idx != 0) append(", ")
                    append("[value=${v.value}; forced=${v.forced}]")

                }
                append("; ")
            }
            if (autoInstalledPlugins.isNotEmpty()) {
                append("autoInstalledPlugins=")
                autoInstalledPlugins.forEachIndexed {idx, v ->
                    if (idx != 0) append(", ")
                    // For auto-installed plugins, value and forced come from the nested
                    // enterpriseSetting.
                    append("[value=${v.enterpriseSetting.value}; forced=${v.enterpriseSetting.forced}; "+
                           "url=${v.url}; version=${v.version}; channel=${v.channel}; source=${v.source}]")
                }
                append("; ")
            }
            // Null settings are left out rather than printed as null.
            toolboxSettings?.let {
                append("toolboxSettings=${it}; ")
            }
            // This always closes the parenthesis opened in the header.
            append("notifications=${notifications})")
        }
        return output
    }
}
