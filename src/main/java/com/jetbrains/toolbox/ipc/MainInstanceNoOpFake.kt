package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.ToolboxApplication
import com.jetbrains.toolbox.log.BootstrapLogger
import org.tinylog.Level
import org.tinylog.kotlin.Logger

/**
 * startIpc only logs a warning; the application is ignored and no messages are handled.
 */
internal class MainInstanceNoOpFake(private val logger: BootstrapLogger) : MainInstance {
    override fun startIpc(app: ToolboxApplication) {
        val message = "Fake main instance IPC started (no messages from external instances will be received)"
        // The warning goes through tinylog once it is enabled, otherwise through the bootstrap
        // logger.
        if (logger.isTinylogEnabled()) {
            Logger.warn(message)
        } else {
            // tinylog is not set up yet: keep the entry and write it out directly
            logger.messages.add(BootstrapLogger.LogEntry(Level.WARN, message, null))
            logger.writeln(Level.WARN, message)
        }
    }
}
