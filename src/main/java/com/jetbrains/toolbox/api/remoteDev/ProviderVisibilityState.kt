package com.jetbrains.toolbox.api.remoteDev

/**
 * Whether the app's window is shown, and the provider's page in it.
 */
data class ProviderVisibilityState(val applicationVisible: Boolean, val providerVisible: Boolean)
