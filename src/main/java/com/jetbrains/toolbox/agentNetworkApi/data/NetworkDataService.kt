package com.jetbrains.toolbox.agentNetworkApi.data

import com.jetbrains.toolbox.platform.image.ImageData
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
 * An image's bytes and format.
 */
@Serializable
class ImageDataDto(val bytes: ByteArray, val type: ImageData.Type, val allowTint: Boolean = true) {
    val value: ImageData get() = ImageData(bytes, type, allowTint)
}
