/*
 * Finds the askpass helper binary on first access and caches the path. It looks first beside the
 * application executable and then, only when TestUtil allows lookup, in three build directories
 * under the checkout root, in a fixed order. On Windows the name gets .exe. If no candidate
 * exists, error throws IllegalStateException; lazy caches no failed result, so the next access
 * searches again.
 */
package com.jetbrains.toolbox.opensshAskpass

import com.jetbrains.toolbox.TestUtil
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.integration.OSIntegrationManager

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath

import org.tinylog.kotlin.Logger

class AskpassScriptDeployer(
  private val osIntegrationManager: OSIntegrationManager,
  private val fileSystem: FileSystem
) {
  val askpassExecutableLocation by lazy {
    fileSystem.getAskpassExeLocation()
  }

  private fun FileSystem.getAskpassExeLocation(): Path {
    val exeName = if (OS.isWindows) "askpass.exe" else "askpass"

    val appParent = osIntegrationManager.applicationExecutable.parent
    // A null parent is only logged, and the search falls through to the checkout-root candidates.
    if (appParent == null) {
      Logger.warn("Cannot resolve parent of the application file ${osIntegrationManager.applicationExecutable}")
    } else {
      val appFileSibling = appParent.resolve(exeName)
      if (exists(appFileSibling)) {
        return appFileSibling
      }
      Logger.info("Didn't find $exeName near the application file (in $appParent)")
    }

    if (TestUtil.isLookupAllowed) {
      // The checkout-root lookup can return null, so each candidate is skipped both when it cannot
      // be resolved and when the file is absent.
      val inAppBinDir = TestUtil.resolveFromCheckoutRootOrNull("build/bin/$exeName")?.toOkioPath()
      if (inAppBinDir != null && exists(inAppBinDir)) {
        return inAppBinDir
      }
      Logger.info("Didn't find $exeName in inAppBinDir $inAppBinDir")

      val inNativeBinDir = TestUtil.resolveFromCheckoutRootOrNull("native/build/cmake-askpass/$exeName")?.toOkioPath()
      if (inNativeBinDir != null && exists(inNativeBinDir)) {
        return inNativeBinDir
      }
      Logger.info("Didn't find $exeName in inNativeBinDir $inNativeBinDir")

      val inAppTestDir = TestUtil.resolveFromCheckoutRootOrNull("build/test/$exeName")?.toOkioPath()
      if (inAppTestDir != null && exists(inAppTestDir)) {
        return inAppTestDir
      }
      Logger.info("Didn't find $exeName in inAppTestDir")
    }

    error("Failed to locate $exeName executable")
  }
}
