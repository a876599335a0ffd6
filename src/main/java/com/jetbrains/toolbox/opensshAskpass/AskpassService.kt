/*
 * Describes a started askpass service by its helper executable path and environment map.
 */
package com.jetbrains.toolbox.opensshAskpass

interface AskpassService {
  val askpassExecutablePath: String
  val environment: Map<String, String>
}
