/*
 * Chooses the PreferredIdeVersion subclass by reading the "className" string in the JSON object,
 * then decodes the whole object with that subclass's generated serializer.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.contentOrNull

object PreferredIdeVersionSerializer : JsonContentPolymorphicSerializer<PreferredIdeVersion>(PreferredIdeVersion::class) {
  override fun selectDeserializer(element: JsonElement): DeserializationStrategy<PreferredIdeVersion> {
    // jsonObject throws unless the element is a JSON object, and contentOrNull gives null for a
    // JSON null.
    val className = element.jsonObject["className"]?.jsonPrimitive?.contentOrNull

    return when (className) {
      "PreferredIdeVersion.Fixed" -> PreferredIdeVersion.Fixed.serializer()
      "PreferredIdeVersion.LatestOfQuality" -> PreferredIdeVersion.LatestOfQuality.serializer()
      "PreferredIdeVersion.TeamcityBuild" -> PreferredIdeVersion.TeamcityBuild.serializer()
      else -> error("Unknown preferred IDE version type '$className'")
    }
  }
}
