package com.jetbrains.toolbox.gateway.ssh.model

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Description of an endpoint to connect to
 * @param alias human-readable name for this endpoint
 * @param host host to connect to
 * @param port non-negative port within valid range
 * @param userName username to use, may be null
 * @property shouldUseSystemSshAgent a flag to indicate if we should try to use a ssh agent to connect.
 * @property privateKeyPaths file paths to private keys to use
 */
@Serializable
data class Endpoint (
    override val host: String,
    override val port: Int,
    override val userName: String?,
    @JvmField
    var alias: String? = null,
    @JsonNames("useAgent")
    override val shouldUseSystemSshAgent: Boolean = false,
    @JsonNames("keyPaths")
    override val privateKeyPaths: List<String>? = null,
    @JsonNames("configPath")
    override val sshConfigPath: String? = null,
    @JvmField
    val keyInlines: List<ByteArray>? = null,
    @JvmField
    val configInline: String? = null,
    @JvmField
    val originalConnectionString: String? = null,
    val connectionTimeoutMillis: Long = 10000
    ) : SshConnectionInfo {
    /**
     * The 0..65535 check runs only when JVM assertions are enabled; otherwise any Int port,
     * including negative values, is accepted without error.
     */
    init {
        assert(port in 0..65535)

    }

    /**
     * Declared outside the primary constructor, so the data-class equals, hashCode, copy and
     * toString ignore it.
     */
    override val shouldUseSystemConfiguration: Boolean = true

    override val privateKeys: List<ByteArray>? get() = keyInlines

    override val sshConfig: String? get() = configInline
}
