/*
 * Keeps a concurrent registry of client connection handles keyed by uid. createConnectionHandle
 * builds a handle that shares this manager's scope, clock, process runner and log path, then
 * registers it. Each registration launches a coroutine in the shared scope that waits for the
 * handle to close and then removes it. Handles are looked up either by uid or by the fp entry in
 * the fragment of each handle's current join link.
 */
package com.jetbrains.toolbox.jbclient.clientLink

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.common.extensions.parseFragment
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.jbclient.JBClientManager
import com.jetbrains.toolbox.jbclient.JBClientManagerImpl
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okio.Path

class JBClientConnectionHandleManagerImpl(
  private val clientManager: JBClientManager,
  private val clock: TimeSource,
  private val processRunner: ProcessRunner,
  private val logPath: Path,
  private val appRestartInhibitor: AppRestartInhibitor,
  private val coroutineScope: CoroutineScope,
) : JBClientConnectionHandleManager {
  private val knownClients = ConcurrentHashMap<String, JBClientConnectionHandle>()

  override fun createConnectionHandle(info: JBClientCreationInfo): JBClientConnectionHandle {
    // require throws IllegalArgumentException when the build is below the per-connection-process
    // threshold, so nothing is created or registered.
    require(info.version.build >= JBClientManagerImpl.ClientVersionWithProcessPerConnectionSupport)

    val clientHandle = JBClientConnectionHandleImpl(
      info.uid, info.localAgentConnectionUri, info.backendConnectionUri, info.version, clientManager,
      coroutineScope, TIMEOUT, clock, processRunner, logPath
    )
    registerClientHandle(info.uid, clientHandle)
    return clientHandle
  }

  override fun findConnectionByFingerprint(fingerprint: String?): JBClientConnectionHandle? {
    if (fingerprint == null) return null

    // Returns the first match in map iteration order; iteration is weakly consistent, so handles
    // added or removed during the scan may or may not be seen.
    knownClients.forEach {
      val parsedLink = it.value.currentJoinLink.parseFragment()
      if (parsedLink["fp"] == fingerprint) return it.value
    }

    return null
  }

  private fun registerClientHandle(uid: String, handle: JBClientConnectionHandle) {
    // A duplicate uid replaces the earlier handle here, but that handle's cleanup coroutine keeps
    // waiting on its own close.
    knownClients[uid] = handle

    // drop the handle from the registry once it is closed
    coroutineScope.launch {
      handle.awaitClose()

      unregisterClientHandle(uid, handle)
    }
  }

  private fun unregisterClientHandle(uid: String, handle: JBClientConnectionHandle) {
    // The two-argument remove only deletes the entry if uid still maps to this exact handle, so a
    // newer handle registered under the same uid survives the old one closing.
    knownClients.remove(uid, handle)
  }

  /**
   * A null uid yields null without touching the map, which rejects null keys.
   */
  override fun getConnectionHandle(uid: String?): JBClientConnectionHandle? = uid?.let {
    knownClients[uid]
  }

  companion object {
    /**
     * Passed to every handle created here.
     */
    private val TIMEOUT = 30.toDuration(DurationUnit.SECONDS)
  }
}
