/*
 * Models a loaded plugin as either a Gateway plugin, which owns its own class loader and provider,
 * or a Builtin one without a loader. Both take name, description, version and id from their
 * ExtensionJson, and Closeable lets callers release plugins uniformly.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.platform.image.ImageData
import org.tinylog.kotlin.Logger
import java.io.Closeable
import java.net.URLClassLoader

sealed class InstalledPlugin : Closeable {
    abstract val name: String
    abstract val description: String
    abstract val version: BuildNumber
    abstract val icon: ImageData?
    abstract val xmlId: PluginId
    abstract val builtin: Boolean

    /**
     * Icon defaults to null, unlike Builtin where it must be passed.
     */
    data class Gateway(
        val extension: ExtensionJson,
        val remoteProvider: DevEnvironmentProvider,
        val classLoader: URLClassLoader,
        override val icon: ImageData? = null
    ) : InstalledPlugin() {

        /**
         * These getters and delegates read through to extension on each access rather than caching
         * values.
         */
        override val name: String get() = extension.meta.readableName
        override val description: String get() = extension.meta.description
        override val version by extension::version
        override val xmlId by extension::id
        override val builtin: Boolean = false

        /**
         * Closing the loader means classes from this plugin, including remoteProvider, should not
         * be used afterwards.
         */
        override fun close() {
            Logger.info("Close classloader $classLoader")
            classLoader.close()
        }

    }

    data class Builtin(val extension: ExtensionJson, override val icon: ImageData?) : InstalledPlugin() {
        override val name: String get() = extension.meta.readableName
        override val description: String get() = extension.meta.description
        override val version by extension::version
        override val xmlId by extension::id
        /**
         * A fixed flag lets callers tell variants apart without a type check.
         */
        override val builtin: Boolean = true

        /**
         * Nothing to release, since no class loader is held.
         */
        override fun close() {}
    }


}
