/*
 * Collapses a multi-line shell script into one command line by stripping comments, then joining
 * the remaining lines.
 */
package com.jetbrains.toolbox.gateway.deploy

fun List<String>.removeCommentsAndShellLine() = this
  .filterNot { it.trim() == "#" }
  .filterNot { it.startsWith("#!") }
  .map { it.substringBefore("# ") }
  .filter { it.isNotBlank() }

fun String.asOneliner(): String = lines()
  .removeCommentsAndShellLine()
  .fold("") { acc, s ->
    acc +
    when {
      // The result starts with a space; a line after an opener like " then" joins with a space,
      // otherwise with "; ".
      acc.isEmpty() -> " $s"
      acc.endsWith("{") -> " $s"
      acc.endsWith(" then") -> " $s"
      acc.endsWith(" in") -> " $s"
      acc.endsWith(";;") -> " $s"
      acc.endsWith("else") -> " $s"
      acc.endsWith(" do") -> " $s"
      else -> "; $s"
    }
  }
