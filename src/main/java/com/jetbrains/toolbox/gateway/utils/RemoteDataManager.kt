/*
 * Declares a suspending batch fetch of remote data for the given ids into one snapshot.
 */
package com.jetbrains.toolbox.gateway.utils

import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto

interface RemoteDataManager {

    suspend fun getAll(dataIds: Iterable<DataIdDto>): RemoteDataSnapshot
}
