/*
 * Wires the deployer and socket together. It resolves the askpass executable first, which throws
 * before any socket is created if none is found. It then builds an AskpassSocketImpl around the
 * handler and returns a service that exposes the path as a string.
 */
package com.jetbrains.toolbox.opensshAskpass

import com.jetbrains.toolbox.common.WellKnownPaths

import kotlinx.coroutines.CoroutineScope

class AskpassServiceStarterImpl(
  private val scriptDeployer: AskpassScriptDeployer,
  private val wellKnownPaths: WellKnownPaths,
) : AskpassServiceStarter {
  override fun start(askpassHandler: AskpassHandler, scope: CoroutineScope): AskpassService {
    val executablePath = scriptDeployer.askpassExecutableLocation
    val socket = AskpassSocketImpl(askpassHandler, wellKnownPaths)
    // Starts serving askpass requests in the given scope
    val job = socket.runInScope(scope)
    return object : AskpassService {
      override val askpassExecutablePath: String = executablePath.toString()
      // This value is re-read from the socket on every access, whereas the executable path is
      // captured once.
      override val environment: Map<String, String>
        get() = socket.environment
    }
  }
}
