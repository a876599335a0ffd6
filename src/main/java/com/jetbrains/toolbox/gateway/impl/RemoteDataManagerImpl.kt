/*
 * Fetches remote images and texts by id and caches one Deferred per id, so each id is requested
 * only once per manager. getAll starts every request in the given scope, waits for all of them,
 * then builds a snapshot of the ids that produced a value.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.data.NetworkDataService
import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.gateway.utils.RemoteDataManager
import com.jetbrains.toolbox.gateway.utils.RemoteDataSnapshot
import com.jetbrains.toolbox.platform.image.ImageId
import com.jetbrains.toolbox.tools.image.ImageManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

class RemoteDataManagerImpl(
  private val service: NetworkDataService,
  private val scope: CoroutineScope,
  private val imageManager: ImageManager,
) : RemoteDataManager {
  /**
   * Entries are never removed, so a null result also stays cached.
   */
  private val cache = ConcurrentHashMap<DataIdDto, Deferred<Any?>>()

  /**
   * computeIfAbsent makes concurrent callers for the same id share one Deferred.
   */
  private fun get(id: DataIdDto) = cache.computeIfAbsent(id) { scope.async {
    when (id) {
      is DataIdDto.ImageIdDto -> {
        val imageId = ImageId(id.value)
        imageManager.cacheImage(imageId) {
          service.getImageById(id.value)?.value
        }
        // The result is the ImageId, not the image bytes.
        imageId
      }
      is DataIdDto.TextIdDto -> service.getText(id.value)
    }
  } }

  override suspend fun getAll(ids: Iterable<DataIdDto>): RemoteDataSnapshot {
    // start every request first, then collect the results
    ids.map { get(it) }.awaitAll()
    // Reuses the cached Deferreds; duplicate ids become one map key, and ids without data are left out.
    val result = ids.mapNotNull { id -> get(id).await()?.let { id to it } }.toMap()
    return RemoteDataSnapshot(result)
  }
}
