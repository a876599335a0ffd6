/*
 * Wraps fetched remote values keyed by data id and returns them typed; a null id, a missing entry
 * or a value of the wrong type gives null.
 */
package com.jetbrains.toolbox.gateway.utils

import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.platform.image.ImageId

@JvmInline
value class RemoteDataSnapshot(private val data: Map<DataIdDto, Any>) {

    operator fun get(id: DataIdDto.ImageIdDto?): ImageId? {
        return id?.let { data[it] } as? ImageId
    }

    operator fun get(id: DataIdDto.TextIdDto?): String? {
        return id?.let { data[it] } as? String
    }
}
