/*
 * Wraps one System V semaphore id and calls libc through XSISemaphoreSysCalls. Every operation
 * targets semaphore number 0 of that set. semctlUniversal chooses the argument layout for semctl
 * by OS and CPU, and getOtime chooses the semid_ds structure layout by OS.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.common.platform.OS
import com.sun.jna.NativeLong
import com.sun.jna.Platform
import com.sun.jna.Pointer

class XSISemaphore(val semid: Int) {
    fun setValue(value: Int): Int {
        // For SETVAL the integer itself is passed as the union argument, as a Pointer whose
        // address equals the value.
        return semctlUniversal(XSISemaphoreSysCalls.INSTANCE, semid, XSISemaphoreConstants.SETVAL, Pointer.createConstant(value))
    }

    fun getValue(): Int {
        return semctlUniversal(XSISemaphoreSysCalls.INSTANCE, semid, XSISemaphoreConstants.GETVAL, null)
    }

    /**
     * Returns sem_otime, or null if IPC_STAT fails. The structure is written to native memory
     * before the call and read back after it, so its fields reflect what the kernel filled in.
     */
    fun getOtime(): NativeLong? {
        val (semidDs, semOtime) = when(OS.type) {
            OS.Type.Linux -> {
                val result = linux_semid_ds()
                result to { result.sem_otime}
            }
            OS.Type.Mac -> {
                val result = darwin_semid_ds()
                result to {result.sem_otime}
            }
            else -> error("Unsupported OS")
        }

        semidDs.write()
        if (semctlUniversal(XSISemaphoreSysCalls.INSTANCE, semid, XSISemaphoreConstants.IPC_STAT, semidDs.pointer) == -1) {
            return null
        }
        semidDs.read()
        return semOtime()
    }

    /**
     * Takes the semaphore; fails instead of waiting if it is not available.
     */
    fun take(): Int {
        // IPC_NOWAIT makes semop return -1 when the value is 0 instead of blocking. SEM_UNDO has
        // the kernel revert the take when the process exits.
        val ss = shortArrayOf(-1)
        return semop(ss)
    }

    /**
     * Performs a net no-op on the semaphore that updates its otime value.
     */
    fun noopWithOtimeChange(): Int {
        // Both operations apply atomically in one semop call. The +1 and -1 leave the value
        // unchanged but still update sem_otime.
        val ss = shortArrayOf(1, -1)
        return semop(ss)
    }

    private fun semop(ops: ShortArray): Int {
        // toArray allocates the structures contiguously, which semop requires for its array
        // argument.
        val opsStructs = sembuf().toArray(ops.size)
        for ((i, op) in ops.withIndex()) {
            (opsStructs[i] as sembuf).apply {
                sem_num = 0
                sem_op = op
                sem_flg = (XSISemaphoreConstants.SEM_UNDO or XSISemaphoreConstants.IPC_NOWAIT).toShort()
            }
        }
        return XSISemaphoreSysCalls.INSTANCE.semop(semid, opsStructs, opsStructs.size)
    }

    private fun semctlUniversal(calls: XSISemaphoreSysCalls, semid: Int, cmd: Int, arg: Pointer?): Int {
        return when {
            // On macOS ARM, variadic arguments are passed on the stack. The five zero longs fill
            // the remaining argument registers so that arg lands where semctl reads its variadic
            // argument.
            OS.isMac && Platform.isARM() ->
                calls.semctl(semid, 0, cmd, NativeLong(0), NativeLong(0), NativeLong(0), NativeLong(0), NativeLong(0), arg)

            OS.isLinux || OS.isMac ->
                calls.semctl(semid, 0, cmd, arg)

            else -> error("Unsupported OS or platform")
        }
    }

    override fun toString(): String {
        return semid.toString()
    }
}
