package com.jetbrains.toolbox.feed

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.feed.logic.AuthenticatorDefaults
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import java.net.URLEncoder

class LinkUpdater(
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val accountManager: AccountManager,
) {

    /**
     * This method inserts a self-hosted ToolboxEnterpriseServer Url in the
     * provided location info.
     * In order to do so, it requires a loaded TBE config, which has a TBE server Url,
     * and an active enterprise account.
     *
     * @param location The original item location data.
     * @return The updated item location data that points to the self-hosted TBE server.
     */
    fun updateIfNeeded(location: FeedLocation): FeedLocation {
        // The URL is parsed before the check, so a malformed URL throws even when no rewrite
        // applies.
        val currentUrl = location.url.toHttpUrl()
        val tbeConfig = enterpriseConfigManager.config.value?.machineConfig
        val enterpriseAccountState =
            accountManager.enterprise.activeAccount.value
        // Rewriting needs both an active enterprise account and a loaded machine config. Otherwise
        // the input is returned unchanged.
        if (shouldNotBeUpdated(tbeConfig, enterpriseAccountState)) {
            return location
        }

        // tbeConfig is non-null here because shouldNotBeUpdated returned false.
        val tbeUrl = getEnterpriseDownloadUrl(
            currentUrl,
            "api/toolbox/feeds",
            tbeConfig!!
        )

        return FeedLocation(url = tbeUrl)
    }

    /**
     * This method inserts a self-hosted ToolboxEnterpriseServer Url in the
     * provided package data from `RemoteFeedItem`.
     * In order to do so, it requires a loaded TBE config, which has a TBE server Url,
     * and an active enterprise account.
     *
     * @param item The original item data.
     * @return The updated item data that points to the self-hosted TBE server.
     */
    fun updateIfNeeded(item: RemoteFeedItem): RemoteFeedItem {
        val currentUrl = item.`package`.url.toHttpUrl()
        val tbeConfig = enterpriseConfigManager.config.value?.machineConfig
        val enterpriseAccountState =
            accountManager.enterprise.activeAccount.value
        if (shouldNotBeUpdated(tbeConfig, enterpriseAccountState)) {
            return item
        }

        val tbeUrl = getEnterpriseDownloadUrl(
            currentUrl,
            "api/toolbox/downloads",
            tbeConfig!!
        )

        // Besides the URL, the package's authenticator is replaced with the enterprise default.
        return item.copy(
            `package` = item.`package`.copy(
                url = tbeUrl,
                auth = AuthenticatorDefaults.Enterprise
            )
        )
    }

    private fun shouldNotBeUpdated(
        tbeConfig: TbeMachineConfig?,
        enterpriseAccountState: ToolboxEnterpriseAccount?,
    ) = when {
        enterpriseAccountState == null -> true
        tbeConfig == null -> true
        else -> false
    }

    /**
     * Builds a URL on the TBE server that keeps the host, path and query of the given URL.
     */
    private fun getEnterpriseDownloadUrl(
        currentUrl: HttpUrl,
        relativeBase: String,
        tbeConfig: TbeMachineConfig,
    ): String {
        // The scheme and port of the original URL are dropped. For host h and path /a/b the result
        // is <tbeServerUrl>/api/toolbox/downloads/h/a/b.
        val newUrl = "${tbeConfig.tbeServerUrl}/$relativeBase/${currentUrl.host}/${
            currentUrl.pathSegments.joinToString(
                "/"
            )
        }"

        return queryParamsString(currentUrl)?.let { queryPrefix ->
            "${newUrl}$queryPrefix"
        } ?: newUrl
    }

    private fun queryParamsString(httpUrl: HttpUrl): String? {
        val uniqueNames = httpUrl.queryParameterNames
        // Null means there is no query, so no "?" is appended.
        if (uniqueNames.isEmpty()) return null

        // Repeated names merge into one comma-separated pair, and names without a value stay bare:
        // ?os=mac&os=linux&beta becomes ?os=mac,linux&beta.
        return uniqueNames.associateWith { queryParam -> httpUrl.queryParameterValues(queryParam) }
            .map { (name, values) ->
                if (values.filterNotNull().isEmpty()) {
                    URLEncoder.encode(name, "UTF-8")
                } else {
                    "${URLEncoder.encode(name, "UTF-8")}=${values.joinToString(",") { URLEncoder.encode(it.toString(), "UTF-8") }}"
                }
            }
            .joinToString(separator = "&", prefix = "?")
    }
}
