/*
 * Binds the recent-projects request and response serializers to the /recentProjects endpoint.
 */
package com.intellij.station.comms.common.recents

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo

object RecentProjectsMetaInfo : KotlinServiceMetaInfo<RecentProjectsRequest, RecentProjectsResponse>(
  RecentProjectsRequest.serializer(),
  RecentProjectsResponse.serializer(),
) {
  override val endpoint = "/recentProjects"
}
