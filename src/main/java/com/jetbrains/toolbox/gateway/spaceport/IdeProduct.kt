package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.gateway.spaceport.utils.ProductIcons

/**
 * Each constant holds its icon bytes from ProductIcons; being private, only this file can refer to
 * it.
 */
private enum class IdeProduct(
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
