/*
 * Unannotated bundle of ToolV2 options keyed by AppTypeAndBuild, plus auto-installed tools and
 * services.
 */
package com.jetbrains.toolbox.enterprise.rest

data class ToolOptions(
  val toolOptions: Map<AppTypeAndBuild, ToolV2>,
  val autoInstalledTools: List<AutoInstalledToolV2>,
  val services: List<ServiceV2>
)
