package com.jetbrains.toolbox.common.platform

sealed interface SystemRequirements {
  /** Number of CPU cores. */
  val cpuCores: Long

  /** Total memory in bytes. */
  val totalMemoryBytes: Long

  /** Free disk space in bytes. */
  val freeDiskSpaceBytes: Long

  /**
   * 8L * 1024 * 1024 * 1024 is 8 GiB; the L keeps the product Long, avoiding Int overflow.
   */
  data object Remote : SystemRequirements {
    override val cpuCores = 4L
    override val totalMemoryBytes = 8L * 1024 * 1024 * 1024
    override val freeDiskSpaceBytes = 10L * 1024 * 1024 * 1024
  }
}
