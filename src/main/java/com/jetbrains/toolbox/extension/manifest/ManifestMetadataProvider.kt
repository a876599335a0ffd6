/*
 * Holds the app id and works out where the helper executable sits, so manifest creators can write
 * both into browser manifests.
 */
package com.jetbrains.toolbox.extension.manifest

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.integration.OSIntegrationManager
import okio.Path

class ManifestMetadataProvider(
    private val os: OS.Type,
    private val osIntegrationManager: OSIntegrationManager,
    val appId: String
) {
    private val executableName = "extension-helper"
    val executablePath: Path by lazy {
        // Resolved on first access, then cached for this provider.
        val binaryDirectory = osIntegrationManager.installationPath
        // Only the file suffix depends on the OS: Windows gives extension-helper.exe, Linux gives
        // a bare extension-helper, Mac gives extension-helper.kexe.
        val executableExtension = when (os) {
            OS.Type.Windows -> ".exe"
            OS.Type.Linux -> ""
            OS.Type.Mac -> ".kexe"
        }
        binaryDirectory.resolve("$executableName$executableExtension")
    }
}
