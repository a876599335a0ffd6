/*
 * Runs one connection attempt to a dev environment in its own child job, and reports progress
 * through the shared agent and description state flows. The lazy result races a manual cancel()
 * against connect(). connect() wraps the subclass's connectImpl() and turns caught errors into
 * Fatal. Any outcome other than Success cancels the connection scope.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.common.nonFatalOrThrow
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.i18n.notr
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.selects.select
import org.tinylog.kotlin.Logger

abstract class AbstractEnvironmentConnection(protected val devEnvironment: DevEnvironment,
                                             private val agentState: MutableStateFlow<AgentState>,
                                             private val descriptionState: MutableStateFlow<EnvironmentDescription>,
                                             outerScope: CoroutineScope) : EnvironmentConnection {

  protected val devEnvironmentId: DevEnvironmentId = devEnvironment.id

  /**
   * Child of the outer scope's job, so cancelling the outer scope also ends this connection.
   */
  final override val connectionJob: CompletableJob = Job(parent = outerScope.coroutineContext.job)

  /**
   * Logs uncaught exceptions from coroutines launched in scope, replacing any handler in the outer
   * context.
   */
  private val exceptionInterceptor = object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
      Logger.warn(exception, "Environment ${devEnvironmentId.environmentId} connection received exception")
    }
  }

  protected val coroutineContext = outerScope.coroutineContext + connectionJob + exceptionInterceptor

  protected val scope = CoroutineScope(coroutineContext)

  /**
   * Completed only by cancel(); both cancelledManually() and the select in result read it.
   */
  private val manualCancellation = CompletableDeferred<Unit>()

  /**
   * Child of connectionJob, so cancelling the connection cancels it too; completing it ends
   * awaitConnectionTermination early.
   */
  protected val emergencyExit = CompletableDeferred<Unit>(connectionJob)

  override fun cancelledManually(): Boolean = manualCancellation.isCompleted

  override fun cancel() {
    // Completed before the scope is cancelled, so the select already has a finished UserCancelled
    // branch.
    manualCancellation.complete(Unit)
    scope.cancel()
  }

  /**
   * Lazy, so nothing connects until result is awaited or started; it runs in outerScope, so
   * cancel() does not cancel the race itself.
   */
  override val result: Deferred<ConnectionResult> = outerScope.async(start = CoroutineStart.LAZY) {
    val connectionDeferred = scope.async {
      connect()
    }
    // Whichever finishes first wins: a manual cancellation or the connection attempt
    val res = select<ConnectionResult> {
      manualCancellation.onAwait { ConnectionResult.UserCancelled }
      connectionDeferred.onAwait { it }
    }
    // Redeploy, Fatal and UserCancelled all tear down the connection's coroutines.
    if (res !is ConnectionResult.Success) {
      scope.cancel()
    }
    if (res is ConnectionResult.Success) {
      outerScope.launch { awaitConnectionTermination() }
    }
    res
  }

  final override suspend fun awaitConnectionTermination() {
    select {
      connectionJob.onJoin { }
      emergencyExit.onJoin { }
    }
  }

  suspend fun connect(): ConnectionResult {
    try {
      agentState.value = StandardAgentState.Connecting
      val res = connectImpl()
      agentState.value = StandardAgentState.Connected
      // Replaces any earlier error text with an empty general description.
      descriptionState.value = EnvironmentDescription.General(notr(""))
      return res
    }
    catch (e: Throwable) {
      // Only the error that nonFatalOrThrow returns is recorded and mapped to Fatal.
      val error = e.nonFatalOrThrow()

      agentState.value = StandardAgentState.Error
      descriptionState.value = EnvironmentDescription.Error(error)

      Logger.error(error, "Exception during deployment in environment: $devEnvironmentId, error will be shown in UI")
      return ConnectionResult.Fatal
    }
  }

  abstract suspend fun connectImpl(): ConnectionResult
}
