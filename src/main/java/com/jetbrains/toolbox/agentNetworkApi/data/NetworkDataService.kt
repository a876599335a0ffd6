package com.jetbrains.toolbox.agentNetworkApi.data

import kotlinx.rpc.annotations.Rpc
import kotlinx.serialization.Serializable

/**
 * Hands out the data that DTOs refer to by id.
 */
@Rpc
interface NetworkDataService {
    suspend fun getImageById(id: String): ImageDataDto?

    suspend fun getText(id: String): String?
}

/**
 * An image as a data URL.
 */
@Serializable
data class ImageDataDto(val value: String)
