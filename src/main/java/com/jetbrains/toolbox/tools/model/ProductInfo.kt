/*
 * Describes a product's metadata as a kotlinx.serialization model; the serialized "version" key
 * fills versionPrefix, and the optional fields default to null or empty lists.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.Flavor
import com.jetbrains.toolbox.feed.IntelliJProductCode
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProductInfo(
    val name: String,
    @SerialName("version")
    val versionPrefix: String,
    val buildNumber: BuildNumber,
    val productCode: IntelliJProductCode,
    val dataDirectoryName: String? = null,
    val svgIconPath: String? = null,
    val launch: List<Launch> = emptyList(),
    val versionSuffix: String? = null,
    val productVendor: String? = null,
    val flavors: Collection<Flavor> = emptyList()
) {
    /**
     * Joins prefix and suffix with a space, so prefix 1.2 and suffix Beta give "1.2 Beta"; a null
     * suffix returns the prefix alone.
     */
    val version: String
        get() = if (versionSuffix != null) "$versionPrefix $versionSuffix" else versionPrefix

    object Factory

    /**
     * Each launch entry requires launcherPath, while javaExecutablePath may be absent and then
     * stays null.
     */
    @Serializable
    data class Launch(val launcherPath: String, val javaExecutablePath: String? = null)
}
