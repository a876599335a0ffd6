/*
 * Defines the per-machine settings contract. Only tbeServerUrl must be supplied, and every other
 * property falls back to an empty or null default, so an implementation overrides just what it
 * configures.
 */
package com.jetbrains.tbe.config.machine

import java.security.cert.X509Certificate

import kotlinx.datetime.Instant

interface TbeMachineConfig {
    val tbeServerUrl: String
    val companyName: String get() = ""
    val companyLogoUrl: String? get() = null
    val overriddenAuthorization: String? get() = null
    val expiresAt: Instant? get() = null
    val httpsTrustStore: List<X509Certificate> get() = emptyList()
    val browserUrl: String? get() = null
    val additionalHeaders: Map<String, String> get() = emptyMap()
    val ideAnalytics: IdeAnalyticsConfig? get() = null
    val organizationSignatureManifest: String? get() = null
}
