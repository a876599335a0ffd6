/*
 * Defines one image key per Gateway icon and exposes them all as a list. Each key is built by
 * passing this object's class and a lowercase, hyphenated name to imageKey. The keys are plain
 * vals of a singleton object, so they are created once, when the object is first used. The allKeys
 * extension returns the same 35 keys in the same alphabetical order. That list is written out by
 * hand, so it must be edited together with the object: nothing ties the two to each other. The
 * JvmName annotation sets the Java class name that holds the file's top-level function.
 */
@file:JvmName("GatewayImageKeysKt")

package com.jetbrains.toolbox.gateway.images

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.imageKey

/**
 * Adding an icon means adding a val here and an entry in allKeys; the name string is the only
 * thing that sets one key apart from another.
 */
object GatewayImageKeys {
    val add: ImageKey = imageKey(GatewayImageKeys::class, "add")
    val aiAssistant: ImageKey = imageKey(GatewayImageKeys::class, "ai-assistant")
    val arrowRight: ImageKey = imageKey(GatewayImageKeys::class, "arrow-right")
    val burger: ImageKey = imageKey(GatewayImageKeys::class, "burger")
    val checkmark: ImageKey = imageKey(GatewayImageKeys::class, "checkmark")
    val chevronDown: ImageKey = imageKey(GatewayImageKeys::class, "chevron-down")
    val chevronLeft: ImageKey = imageKey(GatewayImageKeys::class, "chevron-left")
    val chevronRight: ImageKey = imageKey(GatewayImageKeys::class, "chevron-right")
    val close: ImageKey = imageKey(GatewayImageKeys::class, "close")
    val collapse: ImageKey = imageKey(GatewayImageKeys::class, "collapse")
    val connectionActive: ImageKey = imageKey(GatewayImageKeys::class, "connection-active")
    val connectionHibernated: ImageKey = imageKey(GatewayImageKeys::class, "connection-hibernated")
    val cwm: ImageKey = imageKey(GatewayImageKeys::class, "cwm")
    val download: ImageKey = imageKey(GatewayImageKeys::class, "download")
    val downloadLocally: ImageKey = imageKey(GatewayImageKeys::class, "download-locally")
    val error: ImageKey = imageKey(GatewayImageKeys::class, "error")
    val expand: ImageKey = imageKey(GatewayImageKeys::class, "expand")
    val fire: ImageKey = imageKey(GatewayImageKeys::class, "fire")
    val folder: ImageKey = imageKey(GatewayImageKeys::class, "folder")
    val fullWindow: ImageKey = imageKey(GatewayImageKeys::class, "full-window")
    val information: ImageKey = imageKey(GatewayImageKeys::class, "information")
    val local: ImageKey = imageKey(GatewayImageKeys::class, "local")
    val logo: ImageKey = imageKey(GatewayImageKeys::class, "logo")
    val more: ImageKey = imageKey(GatewayImageKeys::class, "more")
    val offline: ImageKey = imageKey(GatewayImageKeys::class, "offline")
    val plugin: ImageKey = imageKey(GatewayImageKeys::class, "plugin")
    val rename: ImageKey = imageKey(GatewayImageKeys::class, "rename")
    val restart: ImageKey = imageKey(GatewayImageKeys::class, "restart")
    val running: ImageKey = imageKey(GatewayImageKeys::class, "running")
    val search: ImageKey = imageKey(GatewayImageKeys::class, "search")
    val settings: ImageKey = imageKey(GatewayImageKeys::class, "settings")
    val ssh: ImageKey = imageKey(GatewayImageKeys::class, "ssh")
    val update: ImageKey = imageKey(GatewayImageKeys::class, "update")
    val vcs: ImageKey = imageKey(GatewayImageKeys::class, "vcs")
    val warning: ImageKey = imageKey(GatewayImageKeys::class, "warning")
}

/**
 * Builds a new list on each call from the object's vals. A key declared above but not listed here
 * is silently left out, so callers that walk this list would never see it.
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
