/*
 * Gives service descriptions a ready codec built from two serializers with the default format,
 * leaving the endpoint to subclasses.
 */
package com.intellij.station.comms.common.api

import kotlinx.serialization.KSerializer

abstract class KotlinServiceMetaInfo<Request: Any, Response: Any>(
  requestSerializer: KSerializer<Request>,
  responseSerializer: KSerializer<Response>
) : ServiceMetaInfo<Request, Response> {

  override val codec: Codec<Request, Response> = KotlinCodec(requestSerializer, responseSerializer)
}
