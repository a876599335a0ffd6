/*
 * Singleton that wraps the generated Plugin serializer in SafeSerializerWrapper.
 */
package com.jetbrains.toolbox.feed

object SafePluginSerializer : SafeSerializerWrapper<Plugin>(Plugin.serializer())
