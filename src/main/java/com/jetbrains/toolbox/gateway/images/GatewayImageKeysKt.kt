@file:JvmName("GatewayImageKeysKt")

package com.jetbrains.toolbox.gateway.images

import com.jetbrains.toolbox.platform.image.ImageKey

/**
 * Builds a fresh list on every call, in declaration order. It must be kept in step with
 * GatewayImageKeys by hand.
 */
fun GatewayImageKeys.allKeys(): List<ImageKey> {
    return listOf(
        add,
        aiAssistant,
        arrowRight,
        burger,
        checkmark,
        chevronDown,
        chevronLeft,
        chevronRight,
        close,
        collapse,
        connectionActive,
        connectionHibernated,
        cwm,
        download,
        downloadLocally,
        error,
        expand,
        fire,
        folder,
        fullWindow,
        information,
        local,
        logo,
        more,
        offline,
        plugin,
        rename,
        restart,
        running,
        search,
        settings,
        ssh,
        update,
        vcs,
        warning,
    )
}
