package com.jetbrains.toolbox.api.remoteDev.states

/**
 * The icons a custom state may show, by id.
 */
enum class EnvironmentStateIcons(val id: String) {
    NoIcon("no-icon"),
    Active("active"),
    Connecting("connecting"),
    Error("error"),
    Hibernated("hibernated"),
    Offline("offline")
}
