/*
 * Computes default IntelliJ directories by joining a "<vendor>/<data directory name>" fragment
 * onto the config, cache, data and logs homes. Every getter returns null when the product has no
 * data directory name. Plugins and logs add or omit a trailing folder depending on the OS.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.tools.model.ProductInfo
import okio.Path

class IntelliJDefaultDirectoryProviderImpl(
    private val wellKnownPaths: WellKnownPaths,
    private val osType: OS.Type,
) : IntelliJDefaultDirectoryProvider {

    override fun config(productInfo: ProductInfo): Path? {
        return getPathFragment(productInfo)?.let { pathFragment ->
            wellKnownPaths.configHome / pathFragment
        }
    }

    override fun system(productInfo: ProductInfo): Path? {
        return getPathFragment(productInfo)?.let { pathFragment ->
            wellKnownPaths.cacheHome / pathFragment
        }
    }

    override fun plugins(productInfo: ProductInfo): Path? {
        return getPathFragment(productInfo)?.let { pathFragment ->
            when (osType) {
                // With data home /d, vendor V and name N, Linux gives /d/V/N. Windows and Mac give
                // /d/V/N/plugins.
                OS.Type.Linux -> wellKnownPaths.dataHome / pathFragment
                OS.Type.Windows, OS.Type.Mac -> (wellKnownPaths.dataHome / pathFragment) / "plugins"
            }
        }
    }

    override fun logs(productInfo: ProductInfo): Path? {
        return getPathFragment(productInfo)?.let { pathFragment ->
            when (osType) {
                // Linux and Windows put logs in a "log" subfolder, while Mac uses the fragment
                // folder itself.
                OS.Type.Linux, OS.Type.Windows -> (wellKnownPaths.logsHome / pathFragment) / "log"
                OS.Type.Mac -> wellKnownPaths.logsHome / pathFragment
            }
        }
    }

    /**
     * "<vendor>/<data directory name>", the vendor being the product's own or else the maker's
     * folder that holds this app's data; null without a data directory name.
     */
    private fun getPathFragment(productInfo: ProductInfo): String? {
        val dataDirectoryName = productInfo.dataDirectoryName ?: return null
        // Without a product vendor, the name of the toolbox data location's parent is used, so
        // /a/Vendor/Toolbox yields "Vendor". A location with no parent throws
        // NullPointerException.
        val vendor = productInfo.productVendor ?: wellKnownPaths.toolboxDataLocation.parent!!.name
        return "$vendor/$dataDirectoryName"
    }
}
