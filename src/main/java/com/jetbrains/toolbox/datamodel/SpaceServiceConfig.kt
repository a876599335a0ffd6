/*
 * ServiceConfig carrying only an instance URL, without the @Serializable annotation.
 */
package com.jetbrains.toolbox.datamodel

data class SpaceServiceConfig(
  val instanceUrl: String
) : ServiceConfig
