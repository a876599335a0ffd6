package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.gateway.spaceport.utils.ProductIcons

/**
 * Each constant holds its icon bytes from ProductIcons.
 */
internal enum class IdeProduct(
    val icon: ByteArray?
) {
    CLION(ProductIcons.clion),
    FLEET(ProductIcons.fleet),
    GOLAND(ProductIcons.goland),
    IDEA(ProductIcons.idea),
    PHPSTORM(ProductIcons.phpstorm),
    PYCHARM(ProductIcons.pycharm),
    RIDER(ProductIcons.rider),
    RUBYMINE(ProductIcons.rubymine),
    RUSTROVER(ProductIcons.rustrover),
    WEBSTORM(ProductIcons.webstorm),
    VSCODE(ProductIcons.vsCode)
}

/**
 * The products by the IDE type ids the server sends, matched by name with case ignored.
 */
internal val ideMapping: Map<String, IdeProduct> =
    IdeProduct.entries.associateByTo(sortedMapOf(String.CASE_INSENSITIVE_ORDER)) { it.name }
