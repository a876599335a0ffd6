/*
 * Describes how the application was started: trace and debug flags and its argument array.
 */
package com.jetbrains.toolbox

interface ApplicationStartInfo {
  val isTrace : Boolean
  val isDebug : Boolean
  val arguments : Array<String>
}
