/*
 * Singleton that wraps the generated RemotePatchItem serializer in SafeSerializerWrapper.
 */
package com.jetbrains.toolbox.feed

object SafeRemotePatchItemSerializer : SafeSerializerWrapper<RemotePatchItem>(RemotePatchItem.serializer())
