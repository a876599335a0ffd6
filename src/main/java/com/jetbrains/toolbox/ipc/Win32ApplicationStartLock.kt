/*
 * Uses a named Windows file mapping as a per-user marker for the main instance. The mapping name
 * is an MD5 of a fixed UUID and USERPROFILE, passed through makeFileName, which adds a prefix and
 * a SHA-1. If CreateFileMapping creates the mapping, this process is the main instance and keeps
 * the handle in fileMapping until releaseMainInstance closes it. If the mapping already exists,
 * the handle is closed at once and the process reports itself as secondary. Log lines go to
 * tinylog once it is enabled and to the bootstrap buffer before that.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.log.BootstrapLogger
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import org.tinylog.Level
import org.tinylog.kotlin.Logger
import java.security.MessageDigest

internal class Win32ApplicationStartLock(private val bootstrapLogger: BootstrapLogger): ApplicationStartLock() {
    /**
     * Non-null only while this process holds the mapping as main instance, because the open handle
     * is what keeps the named mapping alive.
     */
    private var fileMapping: WinNT.HANDLE? = null

    override fun tryAcquireMainInstance(): Boolean {
        require(OS.isWindows) { "This is a Windows-specific implementation" }

        try {
            val uniqueKey = makeSingleApplicationKey()
            val mappingName = makeFileName(uniqueKey, "qipc_sharedmemory_")
            logInfo("Trying to acquire file mapping: $mappingName")

            // INVALID_HANDLE_VALUE backs the mapping with the paging file rather than a disk file.
            // The size is 0xffff bytes, and the name is NUL-terminated explicitly.
            fileMapping = Kernel32.INSTANCE.CreateFileMapping(
                WinBase.INVALID_HANDLE_VALUE, null, PAGE_READWRITE, 0, 0x0000ffff, "$mappingName\u0000"
            )

            // A failed creation returns false, so this process is treated as a secondary instance
            // rather than aborting.
            if (fileMapping == null) {
                val error = Kernel32.INSTANCE.GetLastError()
                logError("Failed to access file mapping: $error")
                return false
            }

            // GetLastError must be read right after CreateFileMapping, which returns a valid
            // handle to an existing mapping but sets ERROR_ALREADY_EXISTS.
            val mappingAlreadyExists = Kernel32.INSTANCE.GetLastError() == WinError.ERROR_ALREADY_EXISTS
            if (mappingAlreadyExists) {
                logInfo("instance type: SECONDARY")
                // Closes the handle so this process does not keep the other instance's mapping
                // alive.
                safeCloseHandle()
            } else {
                logInfo("instance type: MAIN")
            }

            return !mappingAlreadyExists
        } catch (e: Throwable) {
            // Unlike the Unix lock, this path does not exit: it closes any handle and rethrows the
            // exception to the caller.
            logError("Unexpected error while checking the file mapping", e)
            safeCloseHandle()
            throw e
        }
    }

    override fun releaseMainInstance() {
        safeCloseHandle()
    }

    /**
     * MD5 over the fixed UUID and then USERPROFILE with backslashes turned into forward slashes,
     * so C:\Users\a is hashed as C:/Users/a. The result has 32 lowercase hex characters and
     * differs per user profile. The method throws if USERPROFILE is unset.
     */
    fun makeSingleApplicationKey(): String {
        val md5 = MessageDigest.getInstance("MD5")
        val uuid = "6CB3F228-C947-4507-AB81-7E65EFA92B87"
        md5.update(uuid.toByteArray())
        val userProfile = System.getenv("USERPROFILE") ?: throw IllegalStateException("USERPROFILE environment variable is not set")
        md5.update(userProfile.replace("\\", "/").toByteArray())
        // Formatting each Byte with %02x yields exactly two hex digits, negative bytes included,
        // because Formatter treats a Byte as unsigned.
        return md5.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Returns an empty string for an empty key. Otherwise it returns the prefix, then only the
     * letters of the key (for a hex key, just a to f, so "1a2b" contributes "ab"), then the
     * 40-digit SHA-1 hex of the key.
     */
    fun makeFileName(key: String, prefix: String): String {
        if (key.isEmpty()) {
            return ""
        }
        val sha1 = MessageDigest.getInstance("SHA-1")
        val result = sha1.digest(key.toByteArray()).joinToString("") { "%02x".format(it) }
        return prefix + key.filter { it.isLetter() } + result
    }


    /**
     * Can be called repeatedly. fileMapping is cleared even if CloseHandle fails or throws, and
     * such failures are only logged as warnings.
     */
    private fun safeCloseHandle() {
        val handle = fileMapping
        if (handle != null) {
            try {
                if (Kernel32.INSTANCE.CloseHandle(handle)) {
                    logInfo("Successfully closed file mapping handle")
                } else {
                    val error = Kernel32.INSTANCE.GetLastError()
                    logWarn("Failed to close handle: $error")
                }
            } catch (e: Exception) {
                logWarn("Error while closing handle", e)
            }
        }
        fileMapping = null
    }

    // Logs through tinylog once it is enabled, otherwise buffers the entry and writes it directly
    private fun logInfo(message: String) {
        if (bootstrapLogger.isTinylogEnabled()) {
            Logger.info(message)
        } else {
            bootstrapLogger.messages.add(BootstrapLogger.LogEntry(Level.INFO, message))
            bootstrapLogger.writeln(Level.INFO, message)
        }
    }

    private fun logWarn(message: String, exception: Throwable? = null) {
        if (bootstrapLogger.isTinylogEnabled()) {
            if (exception == null) {
                Logger.warn(message)
            } else {
                Logger.warn(exception, message)
            }
        } else {
            bootstrapLogger.messages.add(BootstrapLogger.LogEntry(Level.WARN, message, exception))
            // Unlike logError, only the exception's toString is appended here, not its stack
            // trace.
            val exceptionInfo = exception?.let { "\n$it" } ?: ""
            bootstrapLogger.writeln(Level.WARN, message + exceptionInfo)
        }
    }

    private fun logError(message: String, exception: Throwable? = null) {
        if (bootstrapLogger.isTinylogEnabled()) {
            if (exception == null) {
                Logger.error(message)
            } else {
                Logger.error(exception, message)
            }
        } else {
            bootstrapLogger.messages.add(BootstrapLogger.LogEntry(Level.ERROR, message, exception))
            val exceptionInfo = exception?.let { "\n" + it.stackTraceToString() } ?: ""
            bootstrapLogger.writeln(Level.ERROR, message + exceptionInfo)
        }
    }

    companion object {
        /**
         * Page protection flag for CreateFileMapping, giving read and write access to the mapping.
         */
        private const val PAGE_READWRITE = 0x04
    }
}
