/*
 * Finds the ssh clients that work on the current OS when the object is constructed. On Windows it
 * builds candidate ssh.exe locations from known folders, falling back to environment variables,
 * and puts the bare PATH name in front of them. On Linux and Mac it checks only the PATH name.
 * Each candidate goes through the validator, and only the successes become SshExecutable entries,
 * kept in candidate order. The recommended executable is then picked from that validated list.
 */
package com.jetbrains.toolbox.openssh

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.getKnownFolderPathOrNull
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.KnownFolders
import okio.Path
import okio.Path.Companion.toPath

class CommonOpenSshPathsProviderImpl(private val validator: SshExecutableValidator) : CommonOpenSshPathsProvider {

    /**
     * Each entry is null when neither the known folder nor its environment variable resolves, and
     * filterNotNull below drops those entries.
     */
    private val commonLocations: List<Path> = when (OS.type) {
        OS.Type.Windows -> {
            val paths = listOf(
                tryGetKnownFolderPath(KnownFolders.FOLDERID_ProgramFiles, "PROGRAMFILES")?.let {
                    it.toPath().resolve("Git").resolve("usr").resolve("bin").resolve("ssh.exe")
                },
                tryGetKnownFolderPath(KnownFolders.FOLDERID_ProgramFilesX86, "PROGRAMFILES(X86)")?.let {
                    it.toPath().resolve("Git").resolve("usr").resolve("bin").resolve("ssh.exe")
                },
                tryGetKnownFolderPath(KnownFolders.FOLDERID_LocalAppData, "LOCALAPPDATA")?.let {
                    it.toPath().resolve("Programs").resolve("Git").resolve("usr").resolve("bin").resolve("ssh.exe")
                },
                tryGetKnownFolderPath(KnownFolders.FOLDERID_Windows, "WINDIR")?.let {
                    // default openssh on windows
                    it.toPath().resolve("System32").resolve("OpenSSH").resolve("ssh.exe")
                },
                tryGetKnownFolderPath(KnownFolders.FOLDERID_Windows, "WINDIR")?.let {
                    // workaround so if someone runs a process with cmd (32 bits) openssh will still be detected
                    it.toPath().resolve("Sysnative").resolve("OpenSSH").resolve("ssh.exe")
                }
            )

            paths.filterNotNull()
        }

        OS.Type.Linux -> emptyList()
        OS.Type.Mac -> emptyList()
    }

    /**
     * Bare executable name, left for the process launcher to resolve through PATH; it is also the
     * location stored for the PATH candidate.
     */
    private val sshOnPath = when (OS.type) {
        OS.Type.Windows -> "ssh.exe"
        OS.Type.Linux -> "ssh"
        OS.Type.Mac -> "ssh"
    }

    /**
     * Kotlin initializes properties in declaration order, and calculate reads commonLocations and
     * sshOnPath, so this must stay below both of them and above defaultRecommendedExecutable.
     */
    override val paths: List<SshExecutable> = calculate()

    /**
     * Preference order: first the PATH entry, whose location equals the bare name, then any
     * OPENSSH_WINDOWS entry, then the first entry; the result is null when nothing validated.
     */
    override val defaultRecommendedExecutable: SshExecutable? =
        paths.firstOrNull { it.location == sshOnPath } ?: paths.firstOrNull { it.type == SshExecutableType.OPENSSH_WINDOWS } ?: paths.firstOrNull()

    private fun calculate(): List<SshExecutable> {
        // Pair of display key and location; on Linux, for example, the key is "ssh (PATH)" and the
        // location is "ssh".
        val path =  Pair("$sshOnPath (PATH)", sshOnPath)
        return when (OS.type) {
            OS.Type.Windows -> {
                // first in the list so it is preferred
                val locationsToCheck = listOf(path) + commonLocations.map { Pair(it.toString(), it.toString()) }
                // Candidates that fail validation are dropped, so the list can be empty.
                locationsToCheck.mapNotNull { validate(it.first, it.second) }
            }
            OS.Type.Linux -> {
                // these might not be at the default locations, wont bother searching
                listOf(path).mapNotNull { validate(it.first, it.second) }
            }
            OS.Type.Mac -> {
                // these might not be at the default locations, wont bother searching
                listOf(path).mapNotNull { validate(it.first, it.second) }
            }
        }
    }

    /**
     * Wraps a validator success into an SshExecutable with the key as its last argument; a failure
     * yields null.
     */
    private fun validate(key: String, location: String): SshExecutable? {
        val res = validator.validate(location)
        return when (res) {
            is SshExecutableValidator.Result.Failure -> null
            is SshExecutableValidator.Result.Success -> SshExecutable(res.clientType, res.version, location, key)
        }
    }

    /**
     * The known folder, or the environment variable that names it when the shell call fails.
     */
    private fun tryGetKnownFolderPath(knownFolderId: Guid.GUID, environmentVariable: String): String? =
        getKnownFolderPathOrNull(knownFolderId) ?: System.getenv(environmentVariable)
}
