package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.DataUrl
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

sealed interface ImageSource {

  @JvmInline
  value class PathSource(val value: Path) : ImageSource

  @JvmInline
  value class DataUrlSource(val value: DataUrl) : ImageSource

  fun toUri(): String = when (this) {
    is DataUrlSource -> value.value
    is PathSource -> "file://${value}"
  }

  companion object {
    fun of(dataUrl: DataUrl): ImageSource = DataUrlSource(dataUrl)
    fun of(path: Path): ImageSource = PathSource(path)
    fun fromUri(uri: String): ImageSource? = when {
      uri.startsWith("file://") -> ImageSource.of(uri.removePrefix("file://").toPath(false))
      uri.startsWith("data:") -> ImageSource.of(DataUrl(uri))
      else -> {
        // Only the first 100 characters are logged, so a long data URL does not flood the log.
        Logger.warn("Unknown scheme for image URI ${uri.take(100)}...")
        null
      }
    }
  }
}
