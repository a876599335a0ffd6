/*
 * Models one serializable feed build entry. Only number and distributions must be present; every
 * other field defaults to null when it is missing from the input.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.BuildNumber
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.serializers.LocalDateTimeIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * The released and expires fields are read and written as ISO-8601 local date-time text, which has
 * no time zone.
 */
@Serializable
data class Build(
    val number: BuildNumber,
    val whatsNew: WhatsNew? = null,
    @Serializable(with = LocalDateTimeIso8601Serializer::class)
    val released: LocalDateTime? = null,
    @Serializable(with = LocalDateTimeIso8601Serializer::class)
    val expires: LocalDateTime? = null,
    val reSharperData: ReSharperData? = null,
    val remoteDevelopment: RemoteDevelopment? = null,
    val distributions: List<Distribution>,
) {
}
