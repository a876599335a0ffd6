package com.jetbrains.toolbox.gateway.pluginImpl

import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.wrapper.IdeConnectionRequestHandler
import com.jetbrains.toolbox.jbclient.IntelliJToolCounterpartManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.ToolsApp
import com.jetbrains.toolbox.tools.absent
import java.nio.file.Files
import kotlin.test.Test
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.Path.Companion.toOkioPath

/** A plugin prepares the client of a host's IDE build: it is installed here, and the preparation follows that install. */
class ClientPreparationTest {
    @Test
    fun `preparing the client of a host's build ends when the client's install fails`() = runBlocking {
        ToolsApp(Files.createTempDirectory("served").toOkioPath()).use { app ->
            val toolManager = app.koin.get<ToolManager>()
            val helper = ClientHelperImpl(
                DevEnvironmentProviderId("ssh"), IntelliJToolCounterpartManager(toolManager, absent()), app.koin.get(),
                IdeConnectionRequestHandler(absent(), absent(), { absent() }, app.scope),
                ClientProgressAggregator(), coroutineScope = app.scope, toolManager = toolManager,
            )
            // No feed lists a client of this build, so its install fails.
            withTimeout(30.seconds) { helper.prepareClient("user@host:22", "IU-241.1.2") }
        }
    }
}
