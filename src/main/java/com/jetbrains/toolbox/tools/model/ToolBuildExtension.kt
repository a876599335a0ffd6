/*
 * Derives a build's install directory name from the tool name, the OS and the index; for example,
 * Linux with "My Tool" and index 2 gives "my-tool-2".
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.platform.OS

fun ToolBuild.directoryName(os: OS.Type, subAppIndex: Int) = buildString {
  if (os == OS.Type.Linux) {
    append(tool.name.replace(' ', '-').lowercase())
  } else {
    append(tool.name)
  }
  if (subAppIndex > 1) {
    append(if (os == OS.Type.Linux) '-' else ' ')
    append(subAppIndex)
  }
  if (os == OS.Type.Mac) {
    append(".app")
  }
}
