/*
 * Keeps one Compose dialog window open for each FrontendDialogEntity and ties the window's
 * lifetime to the entity's. workerLoop launches createWindow for each entity and logs when the
 * window opens and closes. If the window goes away on its own, the entity is deleted in a
 * transaction. If the coroutine is cancelled instead, the entity is left alone and the window is
 * closed. DoDialog renders the entity's content, or closes the window once the entity no longer
 * exists.
 */
package com.jetbrains.toolbox.ui.frontend

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.delete
import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.frontend.FrontendDialogEntity
import com.jetbrains.toolbox.ui.LocalEntityRendererHelper
import com.jetbrains.toolbox.ui.window.ComposeWindowManager

import fleet.kernel.changeAsync
import fleet.kernel.transactor
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext

import org.jetbrains.crystal.WindowDescriptor
import org.tinylog.kotlin.Logger

class FrontendWindowWorker(private val composeWindowManager: ComposeWindowManager) {

  /**
   * Read and invoked each time any window's DisposableEffect first runs, not only for the first
   * window.
   */
  var firstWindowComposedCallback: (() -> Unit)? = null

  suspend fun workerLoop() {
    FrontendDialogEntity.each().launchOnEach { dialog ->
      val content = dialog.content
      Logger.info("Showing window for dialog ${content::class.simpleName}/${dialog.eid}")
      try {
        createWindow(dialog)
      }
      finally {
        Logger.info("Closing window for dialog ${content::class.simpleName}/${dialog.eid}")
      }
    }
  }

  /**
   * Never returns normally; it ends only by rethrowing, after closing the window it opened.
   */
  suspend fun createWindow(dialog: FrontendDialogEntity): Nothing {
    val transactor = transactor()
    val windowDeferred = CompletableDeferred<WindowDescriptor>()
    // Cleared in the catch block before the window closes, so onDispose does not delete an entity
    // that is already being torn down.
    var shouldDelete = true
    composeWindowManager.showDialog(size = DpSize(300.dp, 600.dp)) { window ->
      DisposableEffect(Unit) {
        // Completing the deferred lets the catch block close the window; if cancellation comes
        // before composition, await waits until this runs.
        windowDeferred.complete(window)
        firstWindowComposedCallback?.invoke()
        onDispose {
          // Remove the dialog entity when the window goes away on its own
          if (shouldDelete) {
            transactor.changeAsync { dialog.delete() }
          }
        }
      }
      DoDialog(windowDescriptor = window, dialog)
    }
    try {
      awaitCancellation() // Keep waiting here until we get a cancellation when the entity is removed
    }
    catch (t: Throwable) {
      // NonCancellable lets the await and close run even though the coroutine is already
      // cancelled.
      withContext(NonCancellable) {
        shouldDelete = false
        windowDeferred.await().close()
      }
      throw t
    }
  }

  @Composable
  fun DoDialog(windowDescriptor: WindowDescriptor, dialog: FrontendDialogEntity) {
    // Close the window once the dialog entity no longer exists
    if (!dialog.exists) {
      val onCancel: suspend CoroutineScope.() -> Unit = remember(windowDescriptor) { { windowDescriptor.close() } }
      LaunchedEffect(Unit, block = onCancel)
      return@DoDialog
    }
    LocalEntityRendererHelper.current.renderDynamic(dialog.content)
  }
}
