package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.fus.FusEnums
import java.util.Locale

/**
 * Exhaustive when over OS.Type with no else, so a new OS type fails to compile until it is mapped
 * here.
 */
internal val OSforStatistics = when (OS.type) {
    OS.Type.Windows -> "Windows"
    OS.Type.Mac -> "Mac OS X"
    OS.Type.Linux -> {
        "Linux"
    }
}

internal val OSFlavorForStatistics = when (OS.type) {
    OS.Type.Windows -> OSforStatistics
    OS.Type.Mac -> OSforStatistics
    OS.Type.Linux -> {
        // Locale.ROOT keeps lowercasing independent of the user's locale. For example, an
        // os-release id "Ubuntu" gives "Linux/ubuntu".
        getLinuxOsReleaseInfo().let{ OSforStatistics + '/' + it.id.lowercase(Locale.ROOT)}.trim()
    }
}

internal val OSVersionForStatistics = when (OS.type) {
    OS.Type.Windows -> System.getProperty("os.version")
    OS.Type.Mac -> System.getProperty("os.version")
    OS.Type.Linux -> getLinuxOsReleaseInfo().version.trim()
}

/**
 * Any other backend string, including non-Linux ones, maps to null.
 */
internal fun keychainBackend(keychain: Keychain) = when(keychain.backend) {
    "linux-kwallet" -> FusEnums.KeychainBackend.KWallet
    "linux-libsecret" -> FusEnums.KeychainBackend.LibSecret
    "linux-fallback" -> FusEnums.KeychainBackend.Fallback
    else -> null
}
