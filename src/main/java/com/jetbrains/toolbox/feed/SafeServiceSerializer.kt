/*
 * Decodes one Service, giving null and a warning where it fails.
 */
package com.jetbrains.toolbox.feed

object SafeServiceSerializer : SafeSerializerWrapper<Service>(Service.serializer())
