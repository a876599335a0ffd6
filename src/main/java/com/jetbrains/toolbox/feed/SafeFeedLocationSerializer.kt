/*
 * Singleton that wraps the generated FeedLocation serializer in SafeSerializerWrapper.
 */
package com.jetbrains.toolbox.feed

object SafeFeedLocationSerializer : SafeSerializerWrapper<FeedLocation>(FeedLocation.serializer())
