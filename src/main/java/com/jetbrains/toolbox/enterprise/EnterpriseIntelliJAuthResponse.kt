/*
 * Models a decoded enterprise authentication reply with kotlinx.serialization; the "success" and
 * "error" serial names act as class discriminator values, so decoding yields either Success or
 * Error.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal sealed class EnterpriseIntelliJAuthResponse {
    /**
     * expiresAt is carried as epoch seconds through InstantAsEpochSecondsSerializer, and a null
     * proxy is allowed.
     */
    @Serializable
    @SerialName("success")
    data class Success(
        val accessToken: String,
        @Serializable(with = InstantAsEpochSecondsSerializer::class) val expiresAt: Instant,
        val additionalHeaders: Map<String, String>,
        val proxy: ProxySettings?
    ) : EnterpriseIntelliJAuthResponse() {
        /**
         * host and port fall back to empty and zero when absent, but username and password have no
         * defaults, so payloads lacking them fail to decode.
         */
        @Serializable
        data class ProxySettings(
            val type: ProxyType,
            val configurationUrl: String? = null,
            val host: String = "",
            val port: Int = 0,
            val username: String,
            val password: String,
        ) {
            @Serializable
            enum class ProxyType {
                @SerialName("http")
                HTTP,
                @SerialName("socks")
                SOCKS,
            }
        }
    }

    @Serializable
    @SerialName("error")
    data class Error(
        val error: Type,
        val message: String,
    ) : EnterpriseIntelliJAuthResponse() {
        /**
         * Without SerialName overrides, these constants are matched by their exact names.
         */
        enum class Type {
            CONNECTION_ERROR,
            LOGIN_REQUIRED,
            OTHER_ERROR,
        }
    }
}
