/*
 * Turns screens into route strings and back, with the Route enum's entry names serving as both the
 * path and the parameter keys. serialize chooses a route for each screen and hands its parameter
 * pairs to url, which builds the query string. deserialize splits the string at the first '?' and
 * at each '&', decodes the values and rebuilds the screen from the route.
 */
package com.jetbrains.toolbox.ui.navigation.route

import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Writes screens as route URLs such as `Settings?Tab=About&NavigateBackOnLogin=false`, so that a
 * window's navigation stack outlives the app, and reads them back. Screens that hold live objects
 * (errors, view models, feed data) have no URL and aren't kept.
 */
class ScreenSerializer {
    /**
     * Settings stores its currently selected tab rather than the tab it opened with, so
     * deserialize recreates it with that tab selected.
     */
    fun serialize(screen: Screen): String? = when (screen) {
        Screen.Main -> url(Route.Main)
        Screen.Recents -> url(Route.Recents)
        Screen.Chat -> url(Route.Chat)
        Screen.ThirdParty -> url(Route.ThirdParty)
        Screen.KitchenSink -> url(Route.KitchenSink)
        Screen.WhatsNewInApp -> url(Route.WhatsNewInApp)
        Screen.TestWhatsNew -> url(Route.TestWhatsNew)
        Screen.FrontendToolsCleanup -> url(Route.FrontendToolsCleanup)
        Screen.Onboarding -> url(Route.Onboarding)
        Screen.EndUserAgreement -> url(Route.EndUserAgreement)
        // The route name differs from the screen name here, and deserialize maps Plugins back to
        // GatewayPlugins.
        Screen.GatewayPlugins -> url(Route.Plugins)
        is Screen.Settings -> url(
            Route.Settings,
            Route.Parameters.Tab to screen.observableSelectedTab.value.name,
            Route.Parameters.NavigateBackOnLogin to screen.navigateBackOnLogin.toString(),
        )
        is Screen.ServiceOverview -> url(Route.ServiceOverview, Route.Parameters.ServiceId to screen.serviceId)
        is Screen.ModalAction -> url(Route.ModalAction, Route.Parameters.Message to screen.message)
        is Screen.ProposeEnterpriseConfig -> url(
            Route.ProposeEnterpriseConfig,
            Route.Parameters.ConfigUrl to screen.configUrl,
            Route.Parameters.JoinAfter to screen.cwmConnectionAfterJoin.toString(),
        )
        else -> null
    }

    /**
     * The screen of [url], or null for a URL of another version or a route without a screen here.
     */
    fun deserialize(url: String): Screen? {
        // Only the part before the first '?' chooses the route, so an unknown name ends reading
        // with null.
        val route = Route.entries.firstOrNull { it.name == url.substringBefore('?') } ?: return null
        // The "" default leaves no parameters when there is no '?'. Pieces without '=' are
        // dropped, and a repeated key keeps its last value. For example,
        // "ServiceOverview?ServiceId=a%2Fb" gives ServiceId "a/b".
        val parameters = url.substringAfter('?', "").split('&').filter { it.contains('=') }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
        }

        fun parameter(name: Route.Parameters): String? = parameters[name.name]

        return when (route) {
            Route.Main -> Screen.Main
            Route.Recents -> Screen.Recents
            Route.Chat -> Screen.Chat
            Route.ThirdParty -> Screen.ThirdParty
            Route.KitchenSink -> Screen.KitchenSink
            Route.WhatsNewInApp -> Screen.WhatsNewInApp
            Route.TestWhatsNew -> Screen.TestWhatsNew
            Route.FrontendToolsCleanup -> Screen.FrontendToolsCleanup
            Route.Onboarding -> Screen.Onboarding
            Route.EndUserAgreement -> Screen.EndUserAgreement
            Route.Plugins -> Screen.GatewayPlugins
            // A missing or unknown Tab falls back to SettingsTabs.Settings. A missing
            // NavigateBackOnLogin reads as false, because toBoolean is true only for "true",
            // ignoring case.
            Route.Settings -> Screen.Settings(
                initialSelectedTab = SettingsTabs.entries.firstOrNull { it.name == parameter(Route.Parameters.Tab) } ?: SettingsTabs.Settings,
                navigateBackOnLogin = parameter(Route.Parameters.NavigateBackOnLogin).toBoolean(),
            )
            // A screen that needs a value gives null when its key is missing, instead of a screen
            // with a default.
            Route.ServiceOverview -> parameter(Route.Parameters.ServiceId)?.let { Screen.ServiceOverview(it) }
            Route.ModalAction -> parameter(Route.Parameters.Message)?.let { Screen.ModalAction(it) }
            Route.ProposeEnterpriseConfig -> parameter(Route.Parameters.ConfigUrl)?.let {
                // JoinAfter is optional and defaults to false, but ConfigUrl is required.
                Screen.ProposeEnterpriseConfig(it, parameter(Route.Parameters.JoinAfter).toBoolean())
            }
            else -> null
        }
    }

    /**
     * Names go in as they are, and only values are encoded. URLEncoder writes a space as '+',
     * which URLDecoder reads back as a space.
     */
    private fun url(route: Route, vararg parameters: Pair<Route.Parameters, String>): String =
        if (parameters.isEmpty()) {
            route.name
        } else {
            route.name + "?" + parameters.joinToString("&") { (name, value) -> "${name.name}=${URLEncoder.encode(value, Charsets.UTF_8)}" }
        }
}
