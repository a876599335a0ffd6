// Stand-in for the usage statistics library's allow-list reader.
package com.jetbrains.fus.reporting.serialization.serializable.metadata

import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors
import kotlinx.serialization.KSerializer

val EventGroupRemoteDescriptorsSerializer: KSerializer<EventGroupRemoteDescriptors> = EventGroupRemoteDescriptors.serializer()
