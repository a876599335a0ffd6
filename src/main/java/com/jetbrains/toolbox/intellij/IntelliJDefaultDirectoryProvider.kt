/*
 * Contract for an IDE's default config, system, plugins and logs paths derived from product info.
 * The default directories method wraps each non-null path's string form in PathWithVariables and
 * bundles them into IDEDirectories.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.feed.PathWithVariables
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.ProductInfo
import okio.Path

interface IntelliJDefaultDirectoryProvider {
    fun config(productInfo: ProductInfo): Path?
    fun system(productInfo: ProductInfo): Path?
    fun plugins(productInfo: ProductInfo): Path?
    fun logs(productInfo: ProductInfo): Path?

    fun directories(productInfo: ProductInfo): IDEDirectories {
        val config = config(productInfo)?.toString()?.let { PathWithVariables(it) }
        val system = system(productInfo)?.toString()?.let { PathWithVariables(it) }
        val plugins = plugins(productInfo)?.toString()?.let { PathWithVariables(it) }
        val logs = logs(productInfo)?.toString()?.let { PathWithVariables(it) }
        // Arguments are positional, in the order system, config, logs, plugins, which differs from
        // the getters' order. A null path leaves its slot null.
        return IDEDirectories(system, config, logs, plugins)
    }
}
