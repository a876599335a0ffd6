package com.jetbrains.toolbox.gateway

data class MarketplaceInstance(val moniker: String, val url: String) {
  companion object {
    val searchEndpoint = "/api/search/graphql"
    val downloadEndpoint = "/plugin/download"

    val PROD = MarketplaceInstance("PROD", "https://plugins.jetbrains.com")
    val DEMO = MarketplaceInstance("DEMO", "https://demo.marketplace.example")
    val DEV = MarketplaceInstance("DEV", "https://dev.marketplace.example")

    val values = listOf(PROD, DEMO, DEV)
  }

  val searchUrl: String = "${url.trimEnd('/')}$searchEndpoint"
  val downloadUrl: String = "${url.trimEnd('/')}$downloadEndpoint"
  val iconUrl: String = "${url.trimEnd('/')}/api/icon"
}
