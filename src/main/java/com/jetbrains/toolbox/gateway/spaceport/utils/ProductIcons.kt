/*
 * Exposes the raw SVG bytes of bundled product logos, one property per product, each loaded from
 * the classpath root by its leading-slash path.
 */
package com.jetbrains.toolbox.gateway.spaceport.utils

/**
 * Lazily loaded product icon bytes. Each icon is read on first access.
 */
object ProductIcons {
    /**
     * The value is null when the resource is missing from the classpath; lazy caches that null
     * too, so the lookup is not retried.
     */
    val clion by lazy { ProductIcons::class.java.getResource("/product/clion.svg")?.readBytes() }
    val fleet by lazy { ProductIcons::class.java.getResource("/product/fleet.svg")?.readBytes() }
    val goland by lazy { ProductIcons::class.java.getResource("/product/goland.svg")?.readBytes() }
    val idea by lazy { ProductIcons::class.java.getResource("/product/idea.svg")?.readBytes() }
    val phpstorm by lazy { ProductIcons::class.java.getResource("/product/phpstorm.svg")?.readBytes() }
    val pycharm by lazy { ProductIcons::class.java.getResource("/product/pycharm.svg")?.readBytes() }
    val rider by lazy { ProductIcons::class.java.getResource("/product/rider.svg")?.readBytes() }
    val rubymine by lazy { ProductIcons::class.java.getResource("/product/rubymine.svg")?.readBytes() }
    val rustrover by lazy { ProductIcons::class.java.getResource("/product/rustrover.svg")?.readBytes() }
    val webstorm by lazy { ProductIcons::class.java.getResource("/product/webstorm.svg")?.readBytes() }
    /**
     * This resource name uses an underscore, unlike the other file names.
     */
    val vsCode by lazy { ProductIcons::class.java.getResource("/product/vs_code.svg")?.readBytes() }
}
