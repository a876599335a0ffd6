/*
 * Immutable snapshot of everything the UI needs to draw one dev-environment provider: its
 * identity, loading flag, environments, hints, empty-state content, pages, account field, actions,
 * colors and plugin. Value semantics are written out by hand: toString, hashCode and equals each
 * cover the same seventeen constructor properties in declaration order, so two snapshots with
 * equal fields compare and hash equal.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.components.AccountDropdownField
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.gateway.BackgroundColors
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.ThemeColor
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import kotlin.time.Duration
import kotlinx.coroutines.flow.StateFlow

/**
 * newEnvironmentPage builds a page when invoked rather than holding one, and actions is a live
 * flow, so every other field is fixed at construction but the action list it exposes can change
 * afterwards.
 */
class ProviderViewState(
    val id: DevEnvironmentProviderId,
    val name: String,
    val canCreateNewEnvironment: Boolean,
    val isLoading: Boolean,
    val loadingEnvironmentsDescription: LocalizableString,
    val environments: List<RemoteEnvironmentViewState>,
    val environmentHints: List<EnvironmentHintViewState>,
    val noEnvironmentsContent: NoEnvironmentsContent,
    val newEnvironmentPage: () -> UiPage,
    val accountDropdownField: AccountDropdownField?,
    val replacementPage: GatewayUiPageViewModel?,
    val actions: StateFlow<List<ActionModel>>,
    val backgroundColors: BackgroundColors,
    val islandColors: ThemeColor,
    val newEnvironmentPageExpanded: Boolean,
    val newEnvironmentFormBusyExtensionTime: Duration,
    val plugin: InstalledPluginViewState?,
) {
    /**
     * The current action list is not read here; actions and newEnvironmentPage are printed through
     * their own toString.
     */
    override fun toString() = "ProviderViewState(id=$id, name=$name, canCreateNewEnvironment=$canCreateNewEnvironment, isLoading=$isLoading, loadingEnvironmentsDescription=$loadingEnvironmentsDescription, environments=$environments, environmentHints=$environmentHints, noEnvironmentsContent=$noEnvironmentsContent, newEnvironmentPage=$newEnvironmentPage, accountDropdownField=$accountDropdownField, replacementPage=$replacementPage, actions=$actions, backgroundColors=$backgroundColors, islandColors=$islandColors, newEnvironmentPageExpanded=$newEnvironmentPageExpanded, newEnvironmentFormBusyExtensionTime=${newEnvironmentFormBusyExtensionTime}, plugin=$plugin)"

    /**
     * Uses the 31-multiplier scheme over exactly the fields equals checks, so equal states hash
     * equal; null nullable fields add 0, and Int overflow wraps silently. Example: if id hashes to
     * 1 and name to 2, result is 1 * 31 + 2 = 33 after the second step.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = result * 31 + name.hashCode()
        result = result * 31 + canCreateNewEnvironment.hashCode()
        result = result * 31 + isLoading.hashCode()
        result = result * 31 + loadingEnvironmentsDescription.hashCode()
        result = result * 31 + environments.hashCode()
        result = result * 31 + environmentHints.hashCode()
        result = result * 31 + noEnvironmentsContent.hashCode()
        result = result * 31 + newEnvironmentPage.hashCode()
        result = result * 31 + (accountDropdownField?.hashCode() ?: 0)
        result = result * 31 + (replacementPage?.hashCode() ?: 0)
        result = result * 31 + actions.hashCode()
        result = result * 31 + backgroundColors.hashCode()
        result = result * 31 + islandColors.hashCode()
        result = result * 31 + newEnvironmentPageExpanded.hashCode()
        result = result * 31 + newEnvironmentFormBusyExtensionTime.hashCode()
        result = result * 31 + (plugin?.hashCode() ?: 0)
        return result
    }

    /**
     * Checks identity, then type, then each field in declaration order, stopping at the first
     * mismatch; id comes first, so states of different providers are rejected after one
     * comparison.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProviderViewState) return false

        if (id != other.id) return false
        if (name != other.name) return false
        if (canCreateNewEnvironment != other.canCreateNewEnvironment) return false
        if (isLoading != other.isLoading) return false
        if (loadingEnvironmentsDescription != other.loadingEnvironmentsDescription) return false
        if (environments != other.environments) return false
        if (environmentHints != other.environmentHints) return false
        if (noEnvironmentsContent != other.noEnvironmentsContent) return false
        // The page factory is never invoked and the flow's current value is never read here, so
        // equality depends on those objects' own equals, not on the page they would build or the
        // list they hold.
        if (newEnvironmentPage != other.newEnvironmentPage) return false
        if (accountDropdownField != other.accountDropdownField) return false
        if (replacementPage != other.replacementPage) return false
        if (actions != other.actions) return false
        if (backgroundColors != other.backgroundColors) return false
        if (islandColors != other.islandColors) return false
        if (newEnvironmentPageExpanded != other.newEnvironmentPageExpanded) return false
        if (newEnvironmentFormBusyExtensionTime != other.newEnvironmentFormBusyExtensionTime) return false
        if (plugin != other.plugin) return false

        return true
    }
}
