// Stand-in for the outside keychain library (no registry serves it): one backend that keeps the
// secrets in a file only its owner may read or write.
package com.jetbrains.keychain

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.Properties

interface KeychainBackend {
    val name: String
    val isAvailable: Boolean
    fun getPassword(service: String, key: String): String?
    fun setPassword(service: String, key: String, password: String)
}

/**
 * Picks the secret store; the stand-in has one, a file in [toolboxDataLocation], whatever
 * [preferredKeychain] names.
 */
fun selectBackend(toolboxDataLocation: File, preferredKeychain: String?): KeychainBackend =
    FileKeychainBackend(File(toolboxDataLocation, "keychain.properties"))

private class FileKeychainBackend(private val file: File) : KeychainBackend {
    override val name: String = "linux-fallback"

    override val isAvailable: Boolean get() = true

    @Synchronized
    override fun getPassword(service: String, key: String): String? = load().getProperty("$service/$key")

    @Synchronized
    override fun setPassword(service: String, key: String, password: String) {
        val properties = load()
        if (password.isEmpty()) properties.remove("$service/$key") else properties.setProperty("$service/$key", password)
        file.parentFile?.mkdirs()
        val temp = File(file.parentFile, file.name + ".tmp")
        temp.delete()
        temp.createNewFile()
        runCatching { Files.setPosixFilePermissions(temp.toPath(), PosixFilePermissions.fromString("rw-------")) }
        temp.outputStream().use { properties.store(it, null) }
        Files.move(temp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE)
    }

    private fun load(): Properties = Properties().apply {
        if (file.exists()) file.inputStream().use { load(it) }
    }
}
