/*
 * Routes every counterpart operation to one of two delegate managers, one for Fleet counterparts
 * and one for IntelliJ counterparts, so callers see a single ToolCounterpartManager. Operations
 * taking a ToolCounterpart choose the delegate by the counterpart's own subtype, while the build
 * lifecycle callbacks choose it by the counterpart that the build is compatible with. The only
 * shared view is the model, which merges both delegates' channel maps. Return values and
 * exceptions come straight from the chosen delegate.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.coroutines.flow.StateFlow

class ToolCounterpartManagerImpl(
    private val fleetManager: ToolCounterpartManager,
    private val ideaManager: ToolCounterpartManager
) : ToolCounterpartManager {

    /**
     * The getter builds a new combined state on each read, so callers should keep the returned
     * flow rather than read the property repeatedly. The maps are joined with Map.plus, so if both
     * delegates report the same ChannelId, the IntelliJ entry replaces the Fleet one. For example,
     * fleet {a, b} and idea {b, c} give {a, b from idea, c}.
     */
    override val model: StateFlow<Map<ChannelId, ChannelState>>
        get() = combineStates(fleetManager.model, ideaManager.model) { fleetModel, ideaModel ->
            fleetModel + ideaModel
        }

    private inline fun <R> dispatch(tool: ToolCounterpart, block: ToolCounterpartManager.() -> R): R = when (tool) {
        is ToolCounterpart.Fleet -> fleetManager.block()
        is ToolCounterpart.IntelliJToolCounterpart -> ideaManager.block()
    }

    /**
     * The delegate's result is returned unchanged, including null.
     */
    override suspend fun install(tool: ToolCounterpart): Pair<Boolean, ChannelId>? = when (tool) {
        is ToolCounterpart.Fleet -> fleetManager.install(tool)
        is ToolCounterpart.IntelliJToolCounterpart -> ideaManager.install(tool)
    }

    override suspend fun cancel(tool: ToolCounterpart) {
        when (tool) {
            is ToolCounterpart.Fleet -> fleetManager.cancel(tool)
            is ToolCounterpart.IntelliJToolCounterpart -> ideaManager.cancel(tool)
        }
    }

    override suspend fun onInstall(tool: ToolCounterpart.Build) {
        // The branch depends on compatibleToolCounterpart(tool), not on the type of the build, so
        // a build goes to whichever manager owns its compatible counterpart. The same rule is used
        // by onUpdate, onUpdateToSkipped and onDowngrade below.
        when (ToolCounterpart.compatibleToolCounterpart(tool)) {
            is ToolCounterpart.Fleet -> fleetManager.onInstall(tool)
            is ToolCounterpart.IntelliJToolCounterpart -> ideaManager.onInstall(tool)
        }
    }

    override suspend fun onUpdate(tool: ToolCounterpart.Build) {
        when (ToolCounterpart.compatibleToolCounterpart(tool)) {
            is ToolCounterpart.Fleet -> fleetManager.onUpdate(tool)
            is ToolCounterpart.IntelliJToolCounterpart -> ideaManager.onUpdate(tool)
        }
    }

    override suspend fun onUpdateToSkipped(tool: ToolCounterpart.Build) {
        when (ToolCounterpart.compatibleToolCounterpart(tool)) {
            is ToolCounterpart.Fleet -> fleetManager.onUpdateToSkipped(tool)
            is ToolCounterpart.IntelliJToolCounterpart -> ideaManager.onUpdateToSkipped(tool)
        }
    }

    override suspend fun onDowngrade(tool: ToolCounterpart.Build) {
        when (ToolCounterpart.compatibleToolCounterpart(tool)) {
            is ToolCounterpart.Fleet -> fleetManager.onDowngrade(tool)
            is ToolCounterpart.IntelliJToolCounterpart -> ideaManager.onDowngrade(tool)
        }
    }

    override suspend fun getToolBuild(tool: ToolCounterpart): ToolBuild? = when (tool) {
        is ToolCounterpart.Fleet -> fleetManager.getToolBuild(tool)
        is ToolCounterpart.IntelliJToolCounterpart -> ideaManager.getToolBuild(tool)
    }

    /**
     * Unlike the other lookups, this one does not suspend, so it is resolved synchronously by the
     * chosen delegate.
     */
    override fun findTool(tool: ToolCounterpart): ChannelId? = when (tool) {
        is ToolCounterpart.Fleet -> fleetManager.findTool(tool)
        is ToolCounterpart.IntelliJToolCounterpart -> ideaManager.findTool(tool)
    }
}
