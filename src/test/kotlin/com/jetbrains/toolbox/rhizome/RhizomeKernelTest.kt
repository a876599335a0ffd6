/*
 * Starts the kernel over a directory with the listed entity types, and checks three things:
 * entities persist across restarts, a corrupt store fails the start, and a leader and a follower
 * stay in sync over a Unix domain socket. withInitializedKernel runs a block inside a started
 * kernel. initializeKernel returns a coroutine context that the tests enter with withContext or
 * use through its transactor. In the third test the leader serves RhizomeRemoteKernelRpc over kRPC
 * on the accepted socket. The follower's start follows the leader's subscription through the
 * client proxy and sends its own changes back through transact.
 */
package com.jetbrains.toolbox.rhizome

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.dbJson
import com.jetbrains.rhizomedb.delete
import com.jetbrains.toolbox.entry.FrontendRpcClient
import com.jetbrains.toolbox.entry.RhizomeRemoteKernelRpc
import com.jetbrains.toolbox.frontend.FrontendDialogEntity
import com.jetbrains.toolbox.frontend.FrontendSettingsEntity
import com.jetbrains.toolbox.frontend.SocketKrpcTransport
import com.jetbrains.toolbox.frontend.ToolboxRhizomeRemoteKernelRpc
import com.jetbrains.toolbox.frontend.subscribe
import com.jetbrains.toolbox.ui.rhizome.KitchenSinkRhizomeContentEntity
import fleet.kernel.rebase.follow
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import fleet.kernel.transactor
import fleet.util.UID
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import kotlinx.rpc.krpc.rpcClientConfig
import kotlinx.rpc.krpc.rpcServerConfig
import kotlinx.rpc.krpc.serialization.json.json
import kotlinx.rpc.krpc.server.KrpcServer
import kotlinx.rpc.withService
import kotlinx.serialization.SerializationException
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Timeout

class RhizomeKernelTest {
  /**
   * Both the leader and the follower get the same list of entity types.
   */
  private val types: List<EntityType<*>> =
    listOf(KitchenSinkTodoEntity, FrontendDialogEntity, FrontendSettingsEntity, KitchenSinkRhizomeContentEntity)

  @Test
  fun `the leader keeps its durable entities in db json across a restart`() = runBlocking {
    val dir = Files.createTempDirectory("rhizome").toOkioPath()
    // The second argument is false here, as for the leader; the follower below passes true.
    withInitializedKernel(false, types, dir, FileSystem.SYSTEM, Clock.System) {
      coroutineContext.transactor.changeSuspend {
        KitchenSinkTodoEntity.create("write the kernel").setDone(true)
        FrontendSettingsEntity.setAllowFrontendProcess(true)
      }
    }
    // db.json must exist once the first kernel's block has returned.
    assertTrue(FileSystem.SYSTEM.exists(dir / "db.json"))
    withInitializedKernel(false, types, dir, FileSystem.SYSTEM, Clock.System) {
      // A second kernel on the same directory reads the stored entities back.
      val todo = query { KitchenSinkTodoEntity.all().map { it.title to it.done } }.asValuesFlow().first()
      assertEquals(listOf("write the kernel" to true), todo)
      assertTrue(query { FrontendSettingsEntity.allowFrontendProcess }.asValuesFlow().first())
      // The wall clock is transient: each start makes its own, none is stored.
      assertEquals(1, query { WallClockEntity.all().size }.asValuesFlow().first())
    }
  }

  @Test
  @Timeout(30)
  fun `a leader whose db json is unreadable fails its start instead of hanging`() {
    val dir = Files.createTempDirectory("rhizome").toOkioPath()
    // A lone "{" is JSON that can't be parsed.
    FileSystem.SYSTEM.write(dir / "db.json") { writeUtf8("{") }
    // The no-op exception handler keeps failures in the scope's children from being reported as
    // uncaught.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, _ -> })
    try {
      // The start must throw SerializationException; @Timeout(30) fails the test if it waits
      // instead.
      assertFailsWith<SerializationException> { initializeKernel(scope, false, types, dir, FileSystem.SYSTEM) }
    }
    finally {
      scope.cancel()
    }
  }

  @Test
  fun `a frontend follower sees the leader's dialog over the socket and its deletion reaches the leader`() = runBlocking<Unit> {
    // Ending the scope closes both ends of the socket at once; what either end then fails with is this scope's to
    // handle, not a later test's (coroutine tests fail on exceptions left uncaught before them).
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, _ -> })
    val dir = Files.createTempDirectory("rhizome")
    try {
      val leader = initializeKernel(scope, false, types, dir.toOkioPath(), FileSystem.SYSTEM)
      // The socket file sits in the test's temporary directory, so each run gets its own path.
      val address = UnixDomainSocketAddress.of(dir.resolve("frontend.sock"))
      val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(address)
      scope.launch {
        // runInterruptible lets cancelling the scope interrupt the blocking accept.
        val transport = SocketKrpcTransport(scope, runInterruptible { server.accept() }, "Frontend")
        // Both ends serialize with dbJson, so entity values are encoded the same way in both
        // directions.
        val rpcServer = object : KrpcServer(rpcServerConfig { serialization { json(dbJson) } }, transport) {}
        rpcServer.registerService(ToolboxRhizomeRemoteKernelRpc::class) { RhizomeRemoteKernelRpc(leader) }
        transport.start()
      }
      // The connect can happen right away, because the server channel is already bound and the
      // accept runs in the launched coroutine.
      val transport = SocketKrpcTransport(scope, SocketChannel.open(StandardProtocolFamily.UNIX).apply { connect(address) }, "Backend")
      val client = FrontendRpcClient(rpcClientConfig { serialization { json(dbJson) } }, transport)
      transport.start()
      val remoteKernel = client.withService<ToolboxRhizomeRemoteKernelRpc>()
      // The follower launches follow alongside the rest of its start and then runs block(), so the
      // start doesn't wait on the subscription.
      val follower = initializeKernel(scope, true, types, dir.toOkioPath(), FileSystem.SYSTEM) { block ->
        launch { coroutineContext.transactor.follow(remoteKernel.subscribe(this, UID.random()), remoteKernel::transact) }
        block()
      }

      // The dialog is created on the leader only; the follower sees it only if the subscription
      // works.
      leader.transactor.change { FrontendDialogEntity.new(KitchenSinkRhizomeContentEntity.getOrCreate()) }
      withTimeout(20_000) {
        // Waits inside the follower's context until its query returns at least one dialog.
        val contents = withContext(follower) {
          query { FrontendDialogEntity.all().map { it.content } }.asValuesFlow().first { it.isNotEmpty() }
        }
        assertTrue(contents.single() is KitchenSinkRhizomeContentEntity)
        // The deletion is made on the follower, and the leader's query must then turn empty, which
        // shows the change travelled back through transact.
        follower.transactor.change { FrontendDialogEntity.all().single().delete() }
        withContext(leader) { query { FrontendDialogEntity.all().isEmpty() }.asValuesFlow().first { it } }
      }
    }
    finally {
      // Cancelling the scope ends the accept, both transports and both kernels together.
      scope.cancel()
    }
  }
}
