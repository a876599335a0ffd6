/*
 * Common shape of a service instance, linking back to its generator and filtered by name.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.valueMatches
import okhttp3.HttpUrl.Companion.toHttpUrl

interface ServiceInstance{

  val id: String

  val name: String

  val instanceUrl: String

  val parent: ServiceGenerator<out ServiceInstance>

  fun getDomain(): String {
    // toHttpUrl throws IllegalArgumentException when instanceUrl is not a valid http or https URL.
    return instanceUrl.toHttpUrl().host
  }

  fun matches(filter: String) = name.valueMatches(filter)
}
