/*
 * Serializable sealed root type for the messages exchanged over the discovery endpoint.
 */
package com.intellij.station.comms.common.discovery

import kotlinx.serialization.Serializable

@Serializable
sealed interface DiscoveryMessage
