/*
 * Produces the effective environment descriptor by layering the source's optional DTO over a
 * default descriptor. combineStates joins the default flow and the source flow through
 * overriddenBy. Merging works field by field: a null in the DTO keeps the default, and any
 * non-null value replaces it.
 */
package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.environment.dto.EnvironmentDescriptorDto
import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class EnvironmentDescriptorProviderImpl(source: EnvironmentDescriptorSource) : EnvironmentDescriptorProvider {
    /**
     * Nothing in this class updates this flow, so it always holds EnvironmentDescriptor's
     * defaults.
     */
    private val defaultDescriptor: MutableStateFlow<EnvironmentDescriptor> = MutableStateFlow(EnvironmentDescriptor())

    override val descriptor: StateFlow<EnvironmentDescriptor> = combineStates(defaultDescriptor, source.descriptor) {
        default, file ->
        default.overriddenBy(file)
    }

    private fun EnvironmentDescriptor.overriddenBy(descriptor: EnvironmentDescriptorDto?): EnvironmentDescriptor {
        return when (descriptor) {
            // A null DTO carries nothing to apply, so the defaults pass through unchanged.
            null -> this
            else -> {
                EnvironmentDescriptor(
                    tools = tools.overriddenBy(descriptor.tools),
                    allowPortForwarding = descriptor.allowPortForwarding ?: allowPortForwarding,
                )
            }
        }
    }

    private fun EnvironmentDescriptor.Tools.overriddenBy(tools: EnvironmentDescriptorDto.Tools?): EnvironmentDescriptor.Tools {
        return when (tools) {
            null -> this
            else -> {
                EnvironmentDescriptor.Tools(
                    allowInstallation = tools.allowInstallation ?: allowInstallation,
                    allowUpdate = tools.allowUpdate ?: allowUpdate,
                    allowUninstallation = tools.allowUninstallation ?: allowUninstallation,
                    allowLogCollection = tools.allowLogCollection ?: allowLogCollection,
                    location = tools.location?.map { EnvironmentDescriptor.ToolLocation(it.path, it.levels) } ?: location,
                    allowed = tools.allowed?.map { it.convert() } ?: allowed,
                    disallowed = tools.disallowed?.map { it.convert() } ?: disallowed
                )
            }
        }
    }
    /**
     * Copies type and builds unchanged into the model filter.
     */
    private fun EnvironmentDescriptorDto.ToolFilter.convert() = EnvironmentDescriptor.ToolFilter(type, builds)
}
