package com.jetbrains.toolbox.gateway.ssh.openssh

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.openssh.ConnectionInfo
import java.io.IOException
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.util.Base64
import kotlin.io.path.absolutePathString
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import org.tinylog.kotlin.Logger

class SshConnectionInfoPreprocessor(
    private val fs: FileSystem
) {
    // Directory to store the key files persistently, to be referenced by the ssh process
    private val tempKeyDirectory: Path = StandardPaths.toolboxCacheLocation.resolve("ssh_keys")

    // Directory to store the config files persistently, to be referenced by the ssh process
    private val tempConfigDirectory: Path = StandardPaths.toolboxCacheLocation.resolve("ssh_configs")

    fun preprocess(
        id: String,
        sshConnectionInfo: SshConnectionInfo,
        toolboxAskpassExecutable: String,
        environment: Map<String, String>
    ): ConnectionInfo {
        // The whole file at sshConfigPath is read as UTF-8 outside any try, so read errors reach
        // the caller. Empty when no path is given.
        val currentConfig = sshConnectionInfo.sshConfigPath?.let { pathString ->
            fs.source(pathString.toPath()).buffer().use {
                it.readString(Charsets.UTF_8)
            }
        } ?: ""

        val sshConfig = sshConnectionInfo.sshConfig?.let { fileContent ->
            val contentToWrite =
                "${fileContent}\n${currentConfig}".toByteArray(Charsets.UTF_8)
            // Null if saving fails; the ConnectionInfo then falls back to the original
            // sshConfigPath.
            saveConfigToFile(contentToWrite)?.toString()
        }

        val keysFromBytes = sshConnectionInfo.privateKeys?.mapNotNull { key ->
            saveKeyToFile(key)?.toString()
        } ?: emptyList()

        val overriddenToolboxExecutable = sshConnectionInfo.askpassExecutable ?: toolboxAskpassExecutable
        val overriddenEnvironment = sshConnectionInfo.environment ?: emptyMap()


        // Keys written from bytes come before privateKeyPaths. Entries in
        // sshConnectionInfo.environment replace same-named keys in the environment passed in.
        return ConnectionInfo(
            id,
            sshConnectionInfo.host,
            sshConnectionInfo.userName,
            sshConnectionInfo.port.takeIf { it != 0 },
            keysFromBytes + (sshConnectionInfo.privateKeyPaths ?: emptyList()),
            sshConfig ?: sshConnectionInfo.sshConfigPath,
            sshConnectionInfo.shouldUseSystemConfiguration,
            sshConnectionInfo.shouldUseSystemSshAgent,
            sshConnectionInfo.shouldAskForPassword,
            null,
            null,
            overriddenToolboxExecutable,
            environment + overriddenEnvironment
        )
    }

    // Save SSH key contents to a persistent file
    private fun saveKeyToFile(key: ByteArray): Path? {
        return saveToFile(tempKeyDirectory, key)
    }

    // Save SSH config contents to a persistent file
    private fun saveConfigToFile(config: ByteArray): Path? {
        return saveToFile(tempConfigDirectory, config)
    }

    /**
     * Saves byte array to a persistent file in the specified directory with security
     * permissions.
     *
     * @param directory The directory where the file will be saved
     * @param content The byte array content to save
     * @return The path to the created file, or null if an I/O error occurred
     */
    private fun saveToFile(directory: Path, content: ByteArray): Path? {
        // File name derived from a digest of the content, URL-safe so it never contains '/'
        val digest = MessageDigest.getInstance("SHA-256").digest(content)
        val requestedBase64EncodedFilename = Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
        // 16 base64url characters keep 96 bits of the digest. Equal content always gives the same
        // name, so identical keys or configs share one file.
        val fileName = requestedBase64EncodedFilename.take(16)

        val filePath = directory.resolve(fileName)
        try {
            fs.createDirectories(directory)

            // sink with mustCreate = true fails on an existing file, so any previous copy is
            // removed first.
            if (fs.exists(filePath)) {
                fs.delete(filePath)
            }

            fs.sink(filePath, true).buffer().use { sink ->
                sink.write(content)
            }


            // For Unix-like systems, ensure only the user can read the file
            if (OS.isUnix) {
                // Only the owner may list or enter the directory.
                val ownerOnlyPermissions = PosixFilePermissions.fromString("rwx------")
                java.nio.file.Files.setPosixFilePermissions(directory.toNioPath(), ownerOnlyPermissions)

                val filePermissions = PosixFilePermissions.fromString("rw-------")
                java.nio.file.Files.setPosixFilePermissions(filePath.toNioPath(), filePermissions)
            }

            // Runs on every OS; clearAclForOwner returns early where the file system has no ACL
            // view.
            clearAclForOwner(filePath.toNioPath())

            clearAclForOwner(directory.toNioPath())
            return filePath
        } catch (e: IOException) {
            // Log exception and return null
            Logger.warn(e, "Failed to save file to $filePath.")
            // Only IOException is turned into null; other exceptions propagate.
            return null
        }
    }

    /**
     * Where ACLs are supported, strips all entries except those of SYSTEM and
     * Administrators, and grants the owner of the file full control.
     */
    private fun clearAclForOwner(path: java.nio.file.Path) {
        val shouldKeepEntriesWithName = listOf("SYSTEM", "Administrators")
        // Null view means ACLs are not supported here, so nothing is changed.
        val view = java.nio.file.Files.getFileAttributeView(path, AclFileAttributeView::class.java) ?: return
        val userAcl = AclEntry
            .newBuilder()
            .setPrincipal(java.nio.file.Files.getOwner(path))
            .setType(AclEntryType.ALLOW)
            .setPermissions(*AclEntryPermission.entries.toTypedArray())
            .build()
        Logger.debug("Clearing ACL for ${path.absolutePathString()}")
        Logger.debug("'${path.absolutePathString()}' ACL before:${view.acl.joinToString()}")
        // Matching is by substring, so a principal such as "BUILTIN\Administrators" or "NT
        // AUTHORITY\SYSTEM" is kept.
        val preserved = view.acl.filter { entry ->
            shouldKeepEntriesWithName.any { name ->
                entry.principal().name.contains(name)
            }
        }
        // All other principals lose access, and the owner gets every permission.
        view.acl = preserved + userAcl
        Logger.debug("'${path.absolutePathString()}' ACL after:=${view.acl.joinToString()}")
    }
}
