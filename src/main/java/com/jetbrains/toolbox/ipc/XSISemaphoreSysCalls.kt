/*
 * JNA binding to libc that is loaded lazily on first use of INSTANCE. It declares the System V
 * semaphore calls, including two semctl overloads for the two calling layouts that XSISemaphore
 * selects between.
 */
package com.jetbrains.toolbox.ipc

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.NativeLong
import com.sun.jna.Pointer
import com.sun.jna.Structure

interface XSISemaphoreSysCalls : Library {

    companion object {
        val INSTANCE: XSISemaphoreSysCalls by lazy {
            Native.load("c", XSISemaphoreSysCalls::class.java) ?: error("Failed to load libc XSI semaphore wrapper interface")
        }
    }

    fun ftok(pathname: String, projectId: Int): Int

    fun semget(key: Int, nsems: Int, semflg: Int): Int

    fun semctl(semid: Int, semnum: Int, cmd: Int, arg: Pointer?): Int

    /**
     * Used only on macOS ARM, with five zero NativeLong values as padding before the real
     * argument.
     */
    fun semctl(
        semid: Int,
        semnum: Int,
        cmd: Int,
        arg1: NativeLong,
        arg2: NativeLong,
        arg3: NativeLong,
        arg4: NativeLong,
        arg5: NativeLong,
        arg: Pointer?
    ): Int

    /**
     * sops must be a contiguous array built with Structure.toArray, and nsops is its length.
     */
    fun semop(semid: Int, sops: Array<Structure>, nsops: Int): Int
}
