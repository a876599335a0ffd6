package com.jetbrains.toolbox.ui

import androidx.compose.ui.platform.UriHandler

import com.jetbrains.toolbox.integration.UrlHandler

/**
 * This is just a wrapper to the [UrlHandler], exposing it as a Compose [UriHandler].
 */
class ComposeUrlHandler(private val urlHandler: UrlHandler) : UriHandler {
    /**
     * Passes every URI unchanged to the wrapped handler. No scheme check or error handling happens
     * here.
     */
    override fun openUri(uri: String) {
        urlHandler.openUrl(uri)
    }
}
