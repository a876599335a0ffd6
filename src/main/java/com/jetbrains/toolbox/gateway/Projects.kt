/*
 * Serializable wrapper holding a list of file-system projects.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.project.FileSystemProject

import kotlinx.serialization.Serializable

@Serializable
data class Projects(
  val list: List<FileSystemProject>
)
