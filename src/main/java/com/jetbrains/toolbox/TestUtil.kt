package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import java.nio.file.Files
import java.nio.file.Path
import org.tinylog.kotlin.Logger

internal object TestUtil {
  /**
   * If running a snapshot build, or env var ALLOW_CHECKOUT_ROOT_LOOKUP or the system property of the same name is set to 1
   * allow for walking up from [System.getProperty("user.dir")] for locating files at a relative path.
   */
  val isLookupAllowed = Build.isSNAPSHOT || (System.getProperty("ALLOW_CHECKOUT_ROOT_LOOKUP") == "1") || (System.getenv("ALLOW_CHECKOUT_ROOT_LOOKUP") == "1")

  /**
   * Returns the path given by the system property "toolbox.local.agent.path",
   * or null if the property is not set or blank.
   */
  val localAgentPath: Path?
    get() {
      // Blank and unset property values both yield null, so callers only need a single null check.
      assertNotMainThread("java.nio.file.Files.exists()")

      val localAgentPathStr = System.getProperty("toolbox.local.agent.path")
      return if (localAgentPathStr != null) {
        if (localAgentPathStr.isBlank()) {
          null
        } else {
          Path.of(localAgentPathStr)
        }
      } else {
        null
      }
    }

  /**
   * Walks up from the "user.dir" directory and returns the first existing path that
   * [relativePathToCheck] resolves to, or null if none is found up to the root.
   *
   * Requires [isLookupAllowed].
   */
  fun resolveFromCheckoutRootOrNull(relativePathToCheck: String): Path? {
    assertNotMainThread("java.nio.file.Files.exists()")

    // Fails with IllegalArgumentException before any directory is touched when lookup is not
    // allowed.
    require(TestUtil.isLookupAllowed) { "Must operate on snapshot builds or have env var 'ALLOW_CHECKOUT_ROOT_LOOKUP' set to '1'" }
    var currentDir = Path.of(System.getProperty("user.dir"))
    Logger.debug("user.dir=$currentDir")
    // Kept only for the not-found message, since currentDir moves upward on every pass.
    val startingDir = currentDir
    while (true) {
      // If relativePathToCheck is absolute, resolve returns it unchanged, so every pass checks the
      // same path.
      val fullPath = currentDir.resolve(relativePathToCheck)
      if (Files.exists(fullPath)) {
        Logger.debug("found $relativePathToCheck at $fullPath")
        return fullPath
      } else {
        // The nearest ancestor holding a match wins; the walk stops once the root is reached,
        // where parent is null.
        val parent = currentDir.parent
        if (parent != null) {
          currentDir = parent
        } else {
          Logger.debug("Didn't find $relativePathToCheck starting from $startingDir")
          return null
        }
      }
    }
  }
}
