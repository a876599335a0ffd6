package com.jetbrains.toolbox.api.remoteDev.connection

import java.io.InputStream
import java.io.OutputStream

/**
 * The two streams of a connection to the agent on the environment.
 */
class AgentConnection(val input: InputStream, val output: OutputStream)
