package com.jetbrains.toolbox.agentNetworkApi.data.dto

import kotlinx.serialization.Serializable

/**
 * A large piece of data, such as an image or an HTML text, sent by reference; it is fetched once
 * through the data service.
 */
@Serializable
sealed interface DataIdDto {
    val value: String

    @Serializable
    data class ImageIdDto(override val value: String) : DataIdDto

    @Serializable
    data class TextIdDto(override val value: String) : DataIdDto
}

/**
 * The data ids that a DTO refers to.
 */
interface HasDataIds {
    val allDataIds: List<DataIdDto>
}
