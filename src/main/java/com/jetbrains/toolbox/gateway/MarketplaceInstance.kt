/*
 * Describes a plugin marketplace by a moniker and a base URL, and derives its search, download and
 * icon URLs from that URL. of() turns a setting into one of the known instances, into a new
 * instance for a raw http or https URL, or else into PROD.
 */
package com.jetbrains.toolbox.gateway

data class MarketplaceInstance(val moniker: String, val url: String) {
  companion object {
    val searchEndpoint = "/api/search/graphql"
    val downloadEndpoint = "/plugin/download"

    val PROD = MarketplaceInstance("PROD", "https://plugins.jetbrains.com")
    val DEMO = MarketplaceInstance("DEMO", "https://demo.marketplace.example")
    val DEV = MarketplaceInstance("DEV", "https://dev.marketplace.example")

    /**
     * of() scans this list first and matches monikers exactly, so "DEV" resolves here, while "dev"
     * is neither a moniker nor a URL and falls back to PROD.
     */
    val values = listOf(PROD, DEMO, DEV)

    /** The marketplace that the internal setting `plugins_source` names (or its URL), the production one by default. */
    fun of(source: String): MarketplaceInstance = values.firstOrNull { it.moniker == source }
      ?: source.takeIf { it.startsWith("http://") || it.startsWith("https://") }?.let { MarketplaceInstance(it, it) }
      ?: PROD
  }

  val searchUrl: String = "${url.trimEnd('/')}$searchEndpoint"
  val downloadUrl: String = "${url.trimEnd('/')}$downloadEndpoint"
  val iconUrl: String = "${url.trimEnd('/')}/api/icon"
}
