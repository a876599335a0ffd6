/*
 * Declares a sealed family of launch methods, each exposing a LaunchMethodId.
 */
package com.jetbrains.toolbox.project

sealed interface LaunchMethod {
  val id: LaunchMethodId
}
