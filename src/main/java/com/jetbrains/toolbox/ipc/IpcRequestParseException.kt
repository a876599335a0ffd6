/*
 * An IPC message failed to parse, carrying the error text.
 */
package com.jetbrains.toolbox.ipc

class IpcRequestParseException(override val message: String) : Throwable()
