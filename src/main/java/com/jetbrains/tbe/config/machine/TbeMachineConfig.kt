package com.jetbrains.tbe.config.machine

import java.security.cert.X509Certificate

import kotlinx.datetime.Instant

/**
 * organizationSignatureManifest is kept as a string, not as a parsed
 * OrganizationSignatureManifest.
 */
interface TbeMachineConfig {
    val tbeServerUrl: String
    val companyName: String
    val companyLogoUrl: String
    val overriddenAuthorization: String
    val expiresAt: Instant
    val httpsTrustStore: List<X509Certificate>
    val browserUrl: String
    val additionalHeaders: Map<String, String>
    val ideAnalytics: IdeAnalyticsConfig
    val organizationSignatureManifest: String
}
