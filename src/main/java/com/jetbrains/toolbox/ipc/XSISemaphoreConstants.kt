/*
 * Flag and command numbers for the libc semaphore calls. GETVAL and SETVAL are chosen when the
 * object initializes, so using this object on an OS other than Linux or macOS throws.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.common.platform.OS

/**
 * XSI IPC constants; values that differ between libc implementations are resolved per OS.
 */
object XSISemaphoreConstants {
    const val IPC_CREAT = 0x200
    const val IPC_EXCL = 0x400
    const val IPC_NOWAIT = 0x800
    val GETVAL: Int = run {
        when (OS.type) {
            OS.Type.Linux -> 0xC
            OS.Type.Mac -> 0x5
            else -> error("Unsupported OS")
        }
    }
    val SETVAL: Int = run {
        when (OS.type) {
            OS.Type.Linux -> 0x10
            OS.Type.Mac -> 0x8
            else -> error("Unsupported OS")
        }
    }
    const val IPC_STAT = 2
    const val SEM_UNDO = 0x1000
}
