/*
 * Supplies a usage-statistics assistant only while the enterprise service cache holds a data
 * collection service. The assistant is built from that service's URL.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.enterprise.rest.DataCollectionServiceV2
import com.jetbrains.toolbox.enterprise.settings.service.EnterpriseServiceCache
import com.jetbrains.toolbox.fus.FusAssistant
import com.jetbrains.toolbox.fus.FusAssistantProvider
import kotlinx.coroutines.flow.StateFlow
import okhttp3.HttpUrl.Companion.toHttpUrl

class EnterpriseFusAssistantProvider(
  serviceCache: EnterpriseServiceCache
) : FusAssistantProvider {
  /**
   * Only the first data collection service in the cache is used.
   */
  private val dataCollectionService: StateFlow<DataCollectionServiceV2?> = serviceCache.cache.mapState { services ->
    services.filterIsInstance<DataCollectionServiceV2>().firstOrNull()
  }

  override val priority: FusAssistantProvider.Priority = FusAssistantProvider.Priority.OVERRIDE_MEDIUM

  override val isActive: Boolean get() = dataCollectionService.value != null

  /**
   * Adds query parameters to the service URL. Events pass through the callback unchanged. Returns
   * null when no service is cached.
   */
  override suspend fun getFusAssistant(): FusAssistant? = dataCollectionService.value?.let {
    FusAssistant(
      url = it.url.toHttpUrl().newBuilder()
        .addQueryParameter("kind", "tb")
        .addQueryParameter("v", "5")
        .build()
        .toString(),
      actualSendingPermitted = true,
    ) { newEvent -> newEvent }
  }
}
