package com.jetbrains.toolbox.common.mime

/**
 * Describes MediaType matching by file name.
 */
sealed class FileNameMatcher {

  /**
   * Matches file with specified [extension].
   * @param extension file extension without leading dot character.
   */
  data class Extension(val extension: String) : FileNameMatcher()

  /**
   * Matches file with specified [fileName].
   * @param fileName file name without path and with extension.
   */
  data class Name(val fileName: String) : FileNameMatcher()

  /**
   * Matches file with specified [nameWithoutExtension].
   * @param nameWithoutExtension file name without path and extension.
   */
  data class NameWithoutExtension(val nameWithoutExtension: String) : FileNameMatcher()
}
