// Stand-in for the usage statistics library's machine id: a hash of this machine's id and the
// product code, so that the machine can't be told from it.
package com.jetbrains.fus.reporting.client.id

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

object MachineIdGenerator {
    /**
     * Null when the machine has no id to read.
     */
    fun getAnonymizedMachineId(productCode: String, salt: String): String? {
        val machineId = listOf("/etc/machine-id", "/var/lib/dbus/machine-id")
            .map { Path.of(it) }
            .firstOrNull { Files.isReadable(it) }
            ?.let { Files.readString(it).trim() }
            ?.takeIf { it.isNotEmpty() }
            ?: return null
        val digest = MessageDigest.getInstance("SHA-256").digest("$productCode$salt$machineId".toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }
}
