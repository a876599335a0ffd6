/*
 * Pairs the IdeUpdatesRequest and IdeUpdatesResponse serializers with the /ideUpdates endpoint for
 * this service's messages.
 */
package com.intellij.station.comms.common.updates

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo

object IdeUpdatesMetaInfo :
    KotlinServiceMetaInfo<IdeUpdatesRequest, IdeUpdatesResponse>(
        IdeUpdatesRequest.serializer(), IdeUpdatesResponse.serializer()
    ) {

    override val endpoint: String = "/ideUpdates"
}
