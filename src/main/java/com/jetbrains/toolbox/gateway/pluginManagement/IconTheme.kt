/*
 * Two icon theme choices: the default theme and Darcula.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

enum class IconTheme {
  DEFAULT,
  DARCULA
}
