/*
 * Supplies at most one user-defined header, named by the advanced apiKeyHeader setting and valued
 * from apiKeyHeaderValue. An empty name, or a null or empty value, yields no headers.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.settings.SettingsManager

class UserProvidedCustomHeaderContributor(private val settingsManager: SettingsManager) :
    CustomHeaderContributor {

    override val source: CustomHeaderSource = CustomHeaderSource.USER_DEFINED

    override fun customHeaders(): Map<String, String> {
        val apiHeaderName = settingsManager.settings.value.advanced.apiKeyHeader
        if (apiHeaderName.isEmpty()) return emptyMap()

        val apiHeaderValue = settingsManager.apiKeyHeaderValue.orEmpty()
        if (apiHeaderValue.isEmpty()) return emptyMap()

        return mapOf(apiHeaderName to apiHeaderValue)
    }
}
