package com.jetbrains.toolbox.project

import kotlinx.coroutines.flow.StateFlow

/**
 * An object that can detect projects.
 */
interface ProjectDetector {
  /**
   * Holds the latest detected projects; a new collector receives the current value first.
   */
  val state: StateFlow<Collection<DetectedProject>>
}
