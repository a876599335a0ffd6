/*
 * Decides whether this process runs as the main instance or as a secondary one. It picks a lock
 * for the current OS and tries to take it. If the lock is already held, it returns a secondary
 * instance. If it gets the lock, it asks the factory for a main instance and releases the lock if
 * that setup fails. Every path starts logging with the flavor that matches the outcome before it
 * returns or rethrows.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.AppFlavor
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.log.BootstrapLogger

internal abstract class ApplicationStartLock {
    companion object {
        suspend fun lockAndStart(
            logger: BootstrapLogger,
            instanceFactory: IpcInstanceFactory,
        ): IpcStartResult {
            // Windows has its own lock, while Linux and Mac share the Unix variant.
            val lock = when (OS.type) {
                OS.Type.Windows -> Win32ApplicationStartLock(logger)
                OS.Type.Linux, OS.Type.Mac -> UnixApplicationStartLock(logger)
            }

            val isApplicationLockAcquired = try {
                lock.tryAcquireMainInstance()
            } catch (t: Throwable) {
                logger.startLoggingWithTinyLog(AppFlavor.SecondaryInstance)
                logger.error(t, "Failed to try acquiring the application lock")
                throw t
            }
            logger.info("application lock acquired: $isApplicationLockAcquired")

            // Another process holds the lock, so this one only talks to the existing main
            // instance.
            if (!isApplicationLockAcquired) {
                logger.startLoggingWithTinyLog(AppFlavor.SecondaryInstance)
                return instanceFactory.secondary()
            }

            val main = try {
                instanceFactory.main()
            } catch (t: Throwable) {
                // Logging starts as secondary here, so the release and failure messages below are
                // recorded.
                logger.startLoggingWithTinyLog(AppFlavor.SecondaryInstance)
                try {
                    logger.info("Failed to start the main instance IPC, releasing the application lock")
                    lock.releaseMainInstance()
                } catch (tt: Throwable) {
                    logger.error(tt, "Failed to release the application lock")
                    throw tt
                }

                // This case means the lock was acquired, but a live main instance already answered
                // on the socket. The lock is released and the process continues as secondary,
                // while any other failure is rethrown.
                if (t is IpcMainInstanceIsAlreadyRunningException) {
                    logger.warn(t, "Application lock was acquired, but main instance is already running. Will be a secondary instance.")
                    return instanceFactory.secondary()
                } else {
                    logger.error(t, "Failed to start the main instance IPC")
                    throw t
                }
            }
            logger.startLoggingWithTinyLog(AppFlavor.MainInstance)
            return main
        }
    }

    /**
     * Returns true when this process obtained the lock and false when another process holds it.
     */
    protected abstract fun tryAcquireMainInstance(): Boolean

    /**
     * Called only after the lock was acquired but the main instance could not be created.
     */
    protected abstract fun releaseMainInstance()
}
