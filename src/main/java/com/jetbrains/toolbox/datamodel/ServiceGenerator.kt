/*
 * Contract for a source of service instances that publishes its instance list and service info as
 * StateFlows and connects or disconnects instances; the info snapshot also drives the default text
 * filter.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.feed.Service
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.valueMatches
import kotlinx.coroutines.flow.StateFlow

interface ServiceGenerator<out I : ServiceInstance> {

  val id: String

  val serviceInstances: StateFlow<List<I>>

  val requiresLogin: Boolean

  suspend fun connect(config: ServiceConfig)

  suspend fun disconnect(instanceId: String)

  val info: StateFlow<Service>

  fun update(info: Service): Boolean

  /**
   * Reads the current info value once; the name is matched as is, while description and overview
   * HTML are matched after translation, stopping at the first hit.
   */
  fun matches(filter: String, i18n: I18n) = info.value.name.valueMatches(filter)
    || i18n.tr(info.value.description).valueMatches(filter)
    || i18n.tr(info.value.productOverview.htmlDescription).valueMatches(filter)

  val fusId: String
}
