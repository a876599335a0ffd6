package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.log.BootstrapLogger
import com.sun.jna.Native
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlin.time.Duration.Companion.milliseconds

/**
 * A single XSI semaphore per user, keyed by the home folder and [projectId]. The first process
 * creates it with [initialValue] and marks it ready by changing its otime; later ones attach.
 * Taking it uses SEM_UNDO, so the kernel gives it back when the holder dies.
 */
internal class Semaphore(
    private val logger: BootstrapLogger,
    private val projectId: Int,
    private val initialValue: Int,
) {
    private lateinit var semaphore: XSISemaphore

    fun createOrAttach() {
        val calls = XSISemaphoreSysCalls.INSTANCE
        val keyPath = System.getProperty("user.home")
        val key = calls.ftok(keyPath, projectId)
        check(key != -1) { "ftok($keyPath, $projectId) failed, errno=${Native.getLastError()}" }

        val created = calls.semget(key, 1, XSISemaphoreConstants.IPC_CREAT or XSISemaphoreConstants.IPC_EXCL or OWNER_READ_WRITE)
        if (created != -1) {
            semaphore = XSISemaphore(created)
            check(semaphore.setValue(initialValue) != -1) { "semctl(SETVAL) failed, errno=${Native.getLastError()}" }
            check(semaphore.noopWithOtimeChange() != -1) { "semop failed, errno=${Native.getLastError()}" }
            logger.info("Created semaphore $semaphore")
            return
        }
        val errno = Native.getLastError()
        check(errno == EEXIST) { "semget failed, errno=$errno" }

        val attached = calls.semget(key, 1, 0)
        check(attached != -1) { "semget (attach) failed, errno=${Native.getLastError()}" }
        semaphore = XSISemaphore(attached)
        // The creator sets the value and then the otime; until then the semaphore is not ready.
        runBlocking {
            repeat(50) {
                val otime = semaphore.getOtime()
                if (otime != null && otime.toLong() != 0L) return@runBlocking
                delay(100.milliseconds)
            }
            logger.warn("Semaphore $semaphore was never initialized, initializing it")
            semaphore.setValue(initialValue)
        }
        logger.info("Attached to semaphore $semaphore")
    }

    /**
     * Takes the semaphore without waiting; false when another process holds it.
     */
    fun tryAcquire(): Boolean {
        if (semaphore.take() != -1) return true
        val errno = Native.getLastError()
        check(errno == EAGAIN || errno == EAGAIN_MAC) { "semop failed, errno=$errno" }
        return false
    }

    /**
     * Gives the semaphore back; setting the value also drops this process's undo entry.
     */
    fun release() {
        check(semaphore.setValue(initialValue) != -1) { "semctl(SETVAL) failed, errno=${Native.getLastError()}" }
    }

    private companion object {
        const val OWNER_READ_WRITE = 0x180 // 0600
        const val EEXIST = 17
        const val EAGAIN = 11
        const val EAGAIN_MAC = 35
    }
}
