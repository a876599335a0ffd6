/*
 * An IPC exchange exceeded its allowed time.
 */
package com.jetbrains.toolbox.ipc

class IpcTimeoutException(message: String) : Exception(message)
