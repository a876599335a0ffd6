package com.jetbrains.toolbox.ipc

/**
 * The lock was taken, but a main instance with [pid] still answers on the socket.
 */
class IpcMainInstanceIsAlreadyRunningException(val pid: Long) : Exception("main instance is already running, pid=$pid")
