/*
 * Wraps UnsupportedOperationException to report that Unix domain sockets are unavailable.
 */
package com.jetbrains.toolbox.ipc

class IpcUdsNotSupportedException(e: UnsupportedOperationException) : Exception("UDS is not supported", e)
