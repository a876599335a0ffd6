/*
 * Defines the closed set of one-off events broadcast through UIGlobalState.events, so collectors
 * can match them exhaustively with when.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.api.ui.components.UiPage

sealed interface UIEvent {

    /**
     * Plain classes compare by identity, so two notifications with the same message are still
     * distinct events.
     */
    class Notification(val message: String) : UIEvent
    class InAppNotification(val message: String) : UIEvent

    class ProxyCredentialsRequired(val proxyUrl: String) : UIEvent

    data object ShowWindow : UIEvent
    data object HideWindow : UIEvent
    data object CloseWindow : UIEvent

    class GatewayShowProvider(val providerId: String, val expandNewEnvForm: Boolean) : UIEvent
    class GatewayShowPage(val providerId: String, val page: UiPage) : UIEvent
    /**
     * providerId is private, so collectors can read only page from this event.
     */
    class GatewayHidePage(private val providerId: String, val page: UiPage) : UIEvent
    class GatewayShowEnvironment(val providerId: String, val environmentId: String) : UIEvent

    /**
     * Defaults to null. As a data class, two of these events with equal ids are equal.
     */
    data class OpenLeftoversIDEDirectories(val devEnvironmentId: UIDevEnvironmentId? = null) : UIEvent

    data object OpenFrontendToolsCleanup : UIEvent

    data class OpenSettings(val devEnvironmentId: UIDevEnvironmentId? = null) : UIEvent
}
