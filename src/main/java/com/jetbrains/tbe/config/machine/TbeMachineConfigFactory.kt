/*
 * Converts a machine configuration between JSON bytes and TbeMachineConfig objects. Reading
 * decodes the bytes as UTF-8, parses them into the private serializable data class, turns each PEM
 * string into a certificate and wraps the result in TbeMachineConfigImpl. Writing goes the other
 * way: toData rebuilds the data class from any TbeMachineConfig, re-encoding certificates as PEM,
 * and the shared parser prints it as JSON. Every path passes through TbeMachineConfigData, so the
 * JSON field set and the interface properties must stay aligned.
 */
package com.jetbrains.tbe.config.machine

import java.nio.file.Files
import java.nio.file.Path
import java.security.cert.X509Certificate
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object TbeMachineConfigFactory {
    val intelliJvmOpt = "jetbrains.tbe.trust"

    /**
     * Built once on first use. Unknown keys are ignored so that files with extra fields still
     * parse, and defaults are encoded so that null or empty fields still appear in the written
     * JSON.
     */
    private val parser by lazy {
        Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            prettyPrint = true
        }
    }

    @Serializable
    private data class TbeMachineConfigData(
        val tbeServerUrl: String,
        val companyName: String,
        val companyLogoUrl: String? = null,

        val httpsTrustStorePem: List<String> = emptyList(),

        val overriddenAuthorization: String? = null,

        @Serializable(with = InstantIso8601Serializer::class)
        val expiresAt: Instant? = null,

        val browserUrl: String? = null,

        val additionalHeaders: Map<String, String> = emptyMap(),
        val ideAnalytics: IdeAnalyticsConfigData? = null,
        val organizationSignatureManifest: String? = null,
    )

    @Serializable
    data class IdeAnalyticsConfigData(val enabled: Boolean) {
        /**
         * Lets toData copy the enabled flag from an IdeAnalyticsConfig into its serializable form.
         */
        constructor(enabled: IdeAnalyticsConfig) : this(enabled.enabled)
    }

    /**
     * A read failure is rethrown as IllegalArgumentException naming the path; parse failures come
     * from fromConfigData.
     */
    fun fromConfigLocation(configFile: Path): TbeMachineConfig {
        val data = try {
            Files.readAllBytes(configFile)
        } catch (t: Exception) {
            throw IllegalArgumentException("Failed to read TBE Machine configuration from $configFile. ${t.message}", t)
        }
        return fromConfigData(data)
    }

    /**
     * Any Throwable from decoding or certificate loading becomes an IllegalArgumentException.
     * Entries for which loadCertificate returns null are dropped, so the trust store can be
     * shorter than httpsTrustStorePem.
     */
    fun fromConfigData(data: ByteArray): TbeMachineConfig {
        try {
            val model = parser.decodeFromString<TbeMachineConfigData>(data.decodeToString())
            val certificates = model.httpsTrustStorePem
                .mapIndexed { index, pem -> TbeMachineConfigCertificates.loadCertificate(index, pem) }
                .filterNotNull()

            return TbeMachineConfigImpl(model, certificates)
        } catch (t: Throwable) {
            throw IllegalArgumentException("Failed to parse TBE Machine configuration file. ${t.message}", t)
        }
    }

    fun toConfigData(config: TbeMachineConfig): ByteArray {
        val data = config.toData()
        return parser.encodeToString(data).toByteArray()
    }

    /**
     * Keeps every field of the receiver, including its certificate list as is, and takes only
     * companyName and companyLogoUrl from incomingConfig.
     */
    fun TbeMachineConfig.mergeWith(incomingConfig: TbeMachineConfig): TbeMachineConfig {
        val currentConfig = this.toData()

        // fields to merge
        val updatedConfig = currentConfig.copy(
            companyName = incomingConfig.companyName,
            companyLogoUrl = incomingConfig.companyLogoUrl,
        )

        return TbeMachineConfigImpl(updatedConfig, this.httpsTrustStore)
    }

    private class TbeMachineConfigImpl(
        private val data: TbeMachineConfigData,
        override val httpsTrustStore: List<X509Certificate>,
    ) : TbeMachineConfig {

        /**
         * Computed once at construction, while the other properties read data on each access.
         */
        override val ideAnalytics: IdeAnalyticsConfig? = data.ideAnalytics?.let { IdeAnalyticsConfig(it) }

        override val tbeServerUrl: String
            get() = data.tbeServerUrl

        override val companyName: String
            get() = data.companyName

        override val companyLogoUrl: String?
            get() = data.companyLogoUrl

        override val overriddenAuthorization: String?
            get() = data.overriddenAuthorization

        override val expiresAt: Instant?
            get() = data.expiresAt

        override val browserUrl: String?
            get() = data.browserUrl

        override val additionalHeaders: Map<String, String>
            get() = data.additionalHeaders

        override val organizationSignatureManifest: String?
            get() = data.organizationSignatureManifest

        override fun toString(): String {
            return "TbeMachineConfig(tbeServerUrl='$tbeServerUrl', companyName='$companyName')"
        }

        /**
         * Equality and hashCode both rest on data alone, so httpsTrustStore takes no part in
         * either.
         */
        override fun equals(other: Any?): Boolean {
            return other is TbeMachineConfigImpl && data == other.data
        }

        override fun hashCode(): Int {
            return data.hashCode()
        }
    }

    /**
     * Arguments are positional, so their order must match the constructor of TbeMachineConfigData;
     * several are Strings and would be swapped silently if it changed.
     */
    private fun TbeMachineConfig.toData() = TbeMachineConfigData(
        this.tbeServerUrl,
        this.companyName,
        this.companyLogoUrl,
        this.httpsTrustStore.map { TbeMachineConfigCertificates.saveCertificatePem(it) },
        this.overriddenAuthorization,
        this.expiresAt,
        this.browserUrl,
        this.additionalHeaders,
        this.ideAnalytics?.let { IdeAnalyticsConfigData(it) },
        this.organizationSignatureManifest,
    )
}
