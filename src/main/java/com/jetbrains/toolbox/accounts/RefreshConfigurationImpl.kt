/*
 * Holds the URL, parameters, optional authorization value and content type for a refresh request,
 * plus a flag that defaults to false.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.api.core.auth.ContentType
import com.jetbrains.toolbox.api.core.auth.RefreshConfiguration

data class RefreshConfigurationImpl(
    override val refreshUrl: String,
    override val parameters: Map<String, String>,
    override val authorization: String?,
    override val contentType: ContentType,
    val createRequestIdIfAbsent: Boolean = false,
) : RefreshConfiguration
