package com.jetbrains.toolbox.gateway.impl

import com.intellij.station.comms.common.services.remoteDev.ClientToToolboxMessage
import com.intellij.station.comms.common.services.remoteDev.ToolboxToClientMessage
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentIssue
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.gettext.I18n
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.shareIn
import org.tinylog.kotlin.Logger

class ClientConnectionIssueTracker(
    private val targetEnvironment: ClientToToolboxMessage.ConnectionRequest,
    private val i18n: I18nManager,
    private val scope: CoroutineScope
) {
    private val issueFromPlugin = MutableStateFlow<EnvironmentIssue?>(null)
    private val issueFromTbx = MutableStateFlow<ToolboxToClientMessage.ProblemReport?>(null)
    /**
     * A fatal Toolbox report always wins. Otherwise the plugin issue is shown, falling back to the
     * Toolbox one. Because i18n.state is combined in, plugin messages are relocalized when the
     * language changes.
     */
    private val issueFlow: Flow<ToolboxToClientMessage.ProblemReport?> = combineStates(issueFromPlugin, issueFromTbx, i18n.state) { fromPlugin, fromTbx, current ->
        if (fromTbx?.isFatal == true) fromTbx else (fromPlugin.asProblemReport(current) ?: fromTbx)
    }.shareIn(scope = scope, started = SharingStarted.Eagerly, replay = 3)

    private data class FixReferenceHolder(val uid: Long, val actions: List<() -> Unit>)

    /**
     * Server actions are split into two sets to make sure they do not cross each other.
     * The zero set is used for fixes provided by Toolbox while the one set is for fixes provided by the plugin.
     */
    private val fixReferences = arrayOfNulls<FixReferenceHolder>(2)
    private var lastFixId = AtomicLong()

    suspend fun collectPluginIssues(flow: Flow<EnvironmentIssue?>) = try {
        flow.collect {
            Logger.debug { "Plugin reported $it on $targetEnvironment" }
            issueFromPlugin.value = it
        }
    } finally {
        Logger.debug { "Plugin issue flow ended/cancelled on $targetEnvironment" }
        // Clears the plugin issue once its flow ends or is cancelled, so it does not outlive its
        // source.
        issueFromPlugin.value = null
    }

    /**
     * A null issue maps to null, which lets any Toolbox report show through.
     */
    private fun EnvironmentIssue?.asProblemReport(i18n: I18n) = this?.run {
        problemWithFixes(
            message = description.localize(i18n),
            idBias = 1,
            canSolveItself = isTransient,
            isFatal = isFatal,
            seamlessReconnectImpossible = false,
            problemId = null,
            actions = fixes.map { ProblemFix(it.label.localize(i18n), it::run) }
        )
    }

    /**
     * Way to report a problem from toolbox
     */
    private fun sendProblem(problemReport: ToolboxToClientMessage.ProblemReport?) {
        issueFromTbx.value = problemReport
    }

    private fun problemWithFixes(
        message: String, idBias: Int, canSolveItself: Boolean, isFatal: Boolean,
        seamlessReconnectImpossible: Boolean, problemId: String?, actions: List<ProblemFix>
    ): ToolboxToClientMessage.ProblemReport {
        // The parity of the id encodes the set. For example, counter 5 with idBias 1 gives 11, and
        // 11 rem 2 = 1. With no actions the id is 0.
        val id = if (actions.isNotEmpty()) lastFixId.incrementAndGet() * 2 + idBias else 0L

        // Each report replaces the previous holder of its set, so uids from earlier reports no
        // longer match and are treated as stale.
        fixReferences[idBias] = FixReferenceHolder(id, actions.map { it.action })

        return ToolboxToClientMessage.ProblemReport(
            id,
            message,
            canSolveItself,
            isFatal,
            actions.map { it.text },
            actions.map { ToolboxToClientMessage.FixAction(it.text, it.isRepeatable) },
            seamlessReconnectImpossible,
            problemId
        )
    }

    /**
     * Upon receiving an execute action from the client, dispatch the request to the right holder and the respective action for execution
     */
    fun invokeFix(request: ClientToToolboxMessage.ProblemFixExecute) {
        // first check the invoker
        val currentFixes = fixReferences[(request.uid.rem(2)).toInt()]
        val targetFix = currentFixes?.actions?.getOrNull(request.action)

        // A fix runs only if its uid matches the latest report of that set and the action index
        // exists. Anything else is logged and ignored.
        if (currentFixes == null || request.uid != currentFixes.uid || targetFix == null) {
            Logger.info("Client for $targetEnvironment requested execution of a stale fix $request with current fixes $currentFixes")
        } else {
            targetFix()
        }
    }

    fun reportProblemWithFixes(
        message: String,
        actions: List<ProblemFix>,
        seamlessReconnectImpossible: Boolean = false,
        problemId: String? = null
    ) {
        // A bias of 0 puts these fixes in the Toolbox set, and the report is neither fatal nor
        // self-solving.
        sendProblem(problemWithFixes(message, 0, false, false, seamlessReconnectImpossible, problemId, actions))
    }

    /**
     * Report an 'in progress' problem that disappears when the connection is established
     */
    fun reportProgressProblem(message: String) {
        sendProblem(ToolboxToClientMessage.progressProblem(message))
    }

    /**
     * Report a problem that is not fatal yet (we are gonna continue our journey)
     */
    fun reportNonFatalProblem(message: String) {
        sendProblem(ToolboxToClientMessage.nonFatalProblem(message))
    }

    /**
     * call to remove 'server' problem (the one resulting from the problem report, but Toolbox can still communicate)
     */
    fun clearToolboxIssue() {
        issueFromTbx.value = null
    }

    fun getIssueFlow() = issueFlow
}
