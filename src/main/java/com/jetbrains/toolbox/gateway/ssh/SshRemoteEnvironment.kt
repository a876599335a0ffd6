/*
 * Each saved SSH endpoint becomes a remote environment whose id is the endpoint's user@host:port
 * text and whose name is its alias or a default presentable name. The environment exposes state,
 * name and connection-request flows, and hands out the endpoint as connection info. A renamed
 * environment writes the alias into the shared endpoint and asks the provider to refresh. The
 * connection hooks set a per-environment auto-connect flag in the provider's settings before each
 * connection and clear it after disconnect. An environment built while that flag is set waits for
 * its first visibility and then emits a connection request.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.remoteDev.AfterDisconnectHook
import com.jetbrains.toolbox.api.remoteDev.BeforeConnectionHook
import com.jetbrains.toolbox.api.remoteDev.EnvironmentVisibilityState
import com.jetbrains.toolbox.api.remoteDev.RemoteEnvironmentAbility
import com.jetbrains.toolbox.api.remoteDev.RemoteProviderEnvironment
import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.SshEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.gateway.ssh.model.Endpoint
import com.jetbrains.toolbox.gateway.ssh.presentation.defaultPresentableName

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

/**
 * The id passed to the base class is toUsernameHostPortString of the endpoint, so two endpoints
 * with the same user, host and port get the same id.
 */
class SshRemoteEnvironment(val extension: SshRemoteProvider, val endpoint: Endpoint,  i18n: LocalizableStringFactory) : RemoteProviderEnvironment(
  endpoint.toUsernameHostPortString()
) {
  /**
   * Completed by setVisible on the first visible state. A CompletableDeferred completes only once,
   * so later calls to complete change nothing.
   */
  private val onFirstVisibility = CompletableDeferred<Unit>()

  override val supportedFeatures = setOf(RemoteEnvironmentAbility.CAN_RENAME)

  override val state: MutableStateFlow<RemoteEnvironmentState> = MutableStateFlow(StandardRemoteEnvironmentState.Active)
  override val description = MutableStateFlow<EnvironmentDescription>(EnvironmentDescription.General(null))
  /**
   * With replay = 1 the last request is kept, so a collector that subscribes after connect() has
   * emitted still receives it.
   */
  override val connectionRequest = MutableSharedFlow<Boolean>(replay = 1)
  override val actionsList = MutableStateFlow<List<ActionDescription>>(emptyList())
  /**
   * Shows the string the user typed when the endpoint kept one, and otherwise a command rebuilt by
   * toSshConnectionString.
   */
  override val additionalEnvironmentInformation = mapOf(i18n.ptrl("Connection string") to
                                                        (endpoint.originalConnectionString ?: endpoint.toSshConnectionString()))
  override val nameFlow = MutableStateFlow(endpoint.alias ?: endpoint.defaultPresentableName())
  /**
   * The getter reads the endpoint on every call, so name and nameFlow stay equal only while
   * renames go through this setter.
   */
  override var name: String
    get() = endpoint.alias ?: endpoint.defaultPresentableName()
    set(newName) {
      // An unchanged name returns before anything is written, so settings are not rewritten for a
      // no-op rename.
      if (newName == name) return
      endpoint.alias = newName
      nameFlow.value = newName
      // The provider's refresh saves the endpoint list, now carrying the new alias, and rebuilds
      // hints.
      extension.refresh()
    }
  /**
   * Stores the auto-connect flag before every connection, so an environment still connected when
   * the app stops reconnects on its next start.
   */
  private val autoConnectBefore = BeforeConnectionHook { extension.setAutoConnect(id, true) }
  override val beforeConnectionHooks: List<BeforeConnectionHook>
    get() = listOf(autoConnectBefore)

  private val autoConnectAfter = object : AfterDisconnectHook {
    override fun afterDisconnect(manualDisconnect: Boolean) {
      // The flag is cleared whether or not the disconnect was manual.
      extension.setAutoConnect(id, false)
    }
  }
  override val afterDisconnectHooks: List<AfterDisconnectHook>
    get() = listOf(autoConnectAfter)

  override suspend fun getContentsView(): EnvironmentContentsView = object : SshEnvironmentContentsView {
    // Each call copies the endpoint with the provider's current timeout, so a timeout saved in
    // settings applies to the next connection.
    override suspend fun getConnectionInfo(): SshConnectionInfo = endpoint.copy(connectionTimeoutMillis = extension.getTimeoutMillis())
  }

  override fun setVisible(environmentVisibilityState: EnvironmentVisibilityState) {
    Logger.debug("Visibility changed $environmentVisibilityState")
    // Any one of the three flags counts as visible.
    if (environmentVisibilityState.statusVisible || environmentVisibilityState.contentsVisible || environmentVisibilityState.isBackendConnected) {
      onFirstVisibility.complete(Unit)
    }
  }

  suspend fun connect() {
    connectionRequest.emit(true)
  }

  override val deleteActionFlow = MutableStateFlow<(() -> Unit)?>(::onDelete)

  override fun onDelete() {
    extension.removeEnvironment(this)
  }

  init {
    // auto-connect once the environment becomes visible for the first time
    if (extension.getAutoConnect(this.id)) {
      // The flag is read once, at construction. The waiting coroutine lives in the provider's
      // plugin scope on the IO dispatcher and is cancelled with that scope.
      extension.pluginScope.launch(Dispatchers.IO) {
        onFirstVisibility.await()
        connect()
      }
    }
  }

  companion object {
    /**
     * Example: user "dev", host "h", port 22 gives "dev@h:22". A null user drops "dev@", and port
     * 0 drops the ":port" part, giving "h".
     */
    fun SshConnectionInfo.toUsernameHostPortString() = buildString {
      userName?.let { append("$it@") }
      append(host)
      if (port != 0) append(":$port")
    }

    /**
     * Example: port 2222, one key "/k", no config path, user "dev", host "h" gives ssh -p 2222 -i
     * "/k" dev@h. Port 0 leaves out "-p".
     */
    fun SshConnectionInfo.toSshConnectionString(): String = buildString {
      append("ssh")
      if (this@toSshConnectionString.port != 0) append(" -p ${this@toSshConnectionString.port}")
      privateKeyPaths?.let { keys ->
        append(keys.joinToString(" ") { " -i \"$it\"" })
      }
      sshConfigPath?.let { path -> append(" -F \"$path\"") }
      append(" ")
      userName?.let { user -> append("$user@") }
      append(host)
    }
  }
}
