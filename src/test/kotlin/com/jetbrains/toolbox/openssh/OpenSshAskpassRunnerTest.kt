/*
 * Builds OpenSSH processes through the factory with real validator and agent factories. The
 * connection goes to loopback with no system configuration, no system agent, and an askpass
 * program that exits with failure. Two outcomes are checked: a port with nothing listening makes
 * the process exit 255 and report a refused connection, and a path that is no ssh client is
 * rejected when the process is created.
 */
package com.jetbrains.toolbox.openssh

import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okio.FileSystem

class OpenSshAskpassRunnerTest {
  private fun runner(sshExecutable: String, port: Int, scope: CoroutineScope) = OpenSshFactoryImpl(
    SshExecutableValidatorImpl(), SshAgentInterfaceFactoryImpl(), FileSystem.SYSTEM, scope,
  ).create(
    sshExecutable,
    ConnectionInfo(
      "test", "127.0.0.1", null, port, null, null,
      shouldUseSystemConfiguration = false, shouldUseSystemSshAgent = false,
      askpassExecutablePath = "/bin/false", environment = emptyMap(),
    ),
    emptyList(), emptyList(), emptyList(), emptyList(), emptyList(),
  )

  private val exit = OpenSshCommand.Execute(listOf("exit"), allocatePty = false, withDynamicProxy = false, redirectStderr = false)

  @Test
  fun `a closed port is reported as a refused connection`() = runBlocking {
    // Binds a free port and closes it at once, leaving a port that very likely has no listener.
    val port = ServerSocket(0).use { it.localPort }
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    try {
      val process = runner("ssh", port, scope).createProcess(exit)
      // The chosen port must reach the command line through the -p option.
      assertTrue(process.command.contains("-p") && process.command.contains(port.toString()))
      // Subscribed before the start: the events replay only the last one (the end) to a late collector.
      val events = async(start = CoroutineStart.UNDISPATCHED) { process.events.toList() }
      process.start()
      // ssh exits with 255 when it fails on its own, as on a refused connection.
      assertEquals(255, process.awaitFinished())
      assertTrue(SshError.ConnectionRefused in events.await(), "events: ${events.await()}")
      assertTrue(process.isFinished)
    } finally {
      scope.cancel()
    }
  }

  @Test
  fun `a path that is no ssh client is refused before running`() = runBlocking<Unit> {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    try {
      // /bin/true exists and exits with success but is no ssh client, so the validator throws
      // before anything runs.
      assertFailsWith<SshExecutableError> { runner("/bin/true", 22, scope).createProcess(exit) }
    } finally {
      scope.cancel()
    }
  }
}
