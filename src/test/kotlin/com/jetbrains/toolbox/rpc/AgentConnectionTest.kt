package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.ExitTriggerImpl
import com.jetbrains.toolbox.agentNetworkApi.internal.ClientDisconnectReason
import com.jetbrains.toolbox.agentNetworkApi.internal.ControlService
import com.jetbrains.toolbox.agentNetworkApiUtils.agentNetworkApiUtilsModule
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import kotlinx.rpc.withService
import org.koin.core.Koin
import org.koin.core.module.Module
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/**
 * The app and its agent joined as the program joins them (each side's own container with its rpc
 * module), over a loopback socket in place of the ssh process's standard input and output.
 */
class AgentConnectionTest {
    private fun container(rpcModule: Module, scope: CoroutineScope): Koin = koinApplication {
        modules(agentNetworkApiUtilsModule, rpcModule, module {
            single { scope }
            single<Clock> { Clock.System }
            single<ExitTrigger> { ExitTriggerImpl(get()) }
            single<SettingsManager> {
                object : SettingsManager {
                    override val settings = MutableStateFlow(SelfSettings())
                    override var proxyPassword = ""
                    override var apiKeyHeaderValue = ""
                    override fun updateSettings(transform: (SelfSettings) -> SelfSettings) = Unit
                }
            }
            // The same versions on both sides ask the user nothing.
            single<DialogManager> {
                Proxy.newProxyInstance(DialogManager::class.java.classLoader, arrayOf(DialogManager::class.java)) { _, method, _ ->
                    error("No dialog is expected: ${method.name}")
                } as DialogManager
            }
        })
    }.koin

    private fun process(address: String, socket: Socket) =
        RemoteToolboxProcess(address, socket.getInputStream(), socket.getOutputStream(), MutableStateFlow(TransportStatistics()))

    @Test
    fun `a client connects to the agent after the handshake, binds to its control service and leaves`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { listener ->
            try {
                val agent = scope.async(Dispatchers.IO) {
                    container(rpcServerModule, scope).get<RemoteToolboxServer>().serve(process("client", listener.accept()))
                }
                val socket = Socket(listener.inetAddress, listener.localPort)
                val result = withTimeout(30.seconds) {
                    container(rpcClientModule, scope).get<RemoteToolboxClientFactory>()
                        .create(process("agent", socket), false, scope).connect()
                }
                val client = assertIs<RpcConnectionResult.Success>(result).client
                val connection = assertNotNull(withTimeout(30.seconds) { agent.await() })

                // The agent serves no service beside its control service here.
                assertEquals(emptyList(), client.withService<ControlService>().awaitServicesRegistered())

                // The agent ends the connection once its client says it leaves, and its start returns
                // once the client's end of the stream closes, as the app's exit closes it.
                client.withService<ControlService>().sendClientDisconnect(ClientDisconnectReason.CLIENT_EXIT)
                withTimeout(30.seconds) { while (!connection.isCancelled) delay(10) }
                socket.close()
                withTimeout(30.seconds) { connection.join() }
            } finally {
                scope.cancel()
            }
        }
    }
}
