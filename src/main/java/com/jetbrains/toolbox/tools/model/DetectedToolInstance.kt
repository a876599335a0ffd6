package com.jetbrains.toolbox.tools.model

import okio.Path

/**
 * Data class, so equality compares directory, product info and icon path.
 */
data class DetectedToolInstance(
  /**
   * Path to the directory where the IDE is installed.
   */
  val installationDirectory: Path,
  /**
   * Product info of a IDE.
   */
  val productInfo: ProductInfo,
  /**
   * Path to the icon of the IDE.
   */
  val iconPath: Path?
) {
  object Factory
}
