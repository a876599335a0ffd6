/*
 * Singleton that wraps the generated RemoteFeedItem serializer in SafeSerializerWrapper.
 */
package com.jetbrains.toolbox.feed

object SafeRemoteFeedItemSerializer : SafeSerializerWrapper<RemoteFeedItem>(RemoteFeedItem.serializer())
