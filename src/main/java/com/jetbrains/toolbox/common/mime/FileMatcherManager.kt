package com.jetbrains.toolbox.common.mime

import okio.Path

object FileMatcherManager {
  /**
   * Keyed by extension without the dot; getMediaType checks the name map first, so a name match
   * wins over an extension match.
   */
  private val extensionCache: MutableMap<String, MediaType> = mutableMapOf()
  private val nameCache: MutableMap<String, MediaType> = mutableMapOf()
  private val nameWithoutExtensionCache: MutableMap<String, MediaType> = mutableMapOf()

  /**
   * Finds media type of the file by matching its file name.
   *
   * @param file file path.
   *
   * @return matched [MediaType] or null.
   */
  fun getMediaType(file: Path): MediaType? = nameCache[file.name]
                                             ?: extensionCache[file.name.substringAfterLast('.', "")]
                                             ?: nameWithoutExtensionCache[file.name.substringBeforeLast('.')]

  init {
    initDefaultNameMatchers()
  }

  /**
   * A later registration for the same key replaces the earlier one.
   */
  internal fun registerMediaTypeFileMatchers(vararg fileNameMatchers: FileNameMatcher, mediaType: MediaType, priority: Int = 0) {
    fileNameMatchers.forEach {
      when (it) {
        is FileNameMatcher.Name -> nameCache[it.fileName] = mediaType
        is FileNameMatcher.Extension -> extensionCache[it.extension] = mediaType
        is FileNameMatcher.NameWithoutExtension -> nameWithoutExtensionCache[it.nameWithoutExtension] = mediaType
      }
    }
  }
}
