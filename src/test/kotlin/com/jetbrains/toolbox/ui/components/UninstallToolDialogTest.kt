/*
 * Checks that the uninstall dialog, composed below a box that fills the whole window, still
 * receives a click on its Uninstall button, and that the confirm callback runs only when the check
 * lambda returns UninstallResult.Success. confirmsWhen builds a new 400 by 400 scene at density 1
 * for each result. It provides the image resolver and key handler that the dialog reads from
 * composition locals, clicks one fixed point and returns whether confirm ran.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import com.jetbrains.toolbox.platform.ui.theme.ThemeData
import com.jetbrains.toolbox.tools.UninstallResult
import org.jetbrains.crystal.KeyEventHandlerImpl
import org.jetbrains.crystal.LocalKeyEventHandler
import org.jetbrains.crystal.image.impl.ImageResolver
import org.jetbrains.crystal.image.impl.LocalImageResolver
import kotlin.test.Test
import kotlin.test.assertEquals

class UninstallToolDialogTest {
    /** Composes the dialog below a page that fills the window, as a tool's page does, and clicks its Uninstall. */
    private fun confirmsWhen(check: UninstallResult): Boolean {
        // Only the confirm lambda sets this. The scene content closes over this local, so after
        // the click it holds the answer.
        var confirmed = false
        val scene = ImageComposeScene(400, 400, Density(1f)) {
            CompositionLocalProvider(
                LocalImageResolver provides ImageResolver(ThemeData(false)),
                LocalKeyEventHandler provides KeyEventHandlerImpl(),
            ) {
                Column {
                    Box(Modifier.fillMaxSize())
                    UninstallToolDialog(NewToolUninstallInfo("channel", "Tool"), { check }, { confirmed = true }, {})
                }
            }
        }
        try {
            scene.render()
            Thread.sleep(200)
            scene.render()
            // the Uninstall button, beside Cancel at the foot of the dialog in the window's middle
            scene.sendPointerEvent(PointerEventType.Press, Offset(145f, 230f))
            scene.sendPointerEvent(PointerEventType.Release, Offset(145f, 230f))
            scene.render()
        } finally {
            // Closing in finally releases the scene even when a render or the click throws.
            scene.close()
        }
        return confirmed
    }

    @Test
    fun `the uninstall dialog lies over the page, and confirms only once the tool can go`() {
        assertEquals(true, confirmsWhen(UninstallResult.Success))
        assertEquals(false, confirmsWhen(UninstallResult.Blocked("another process")))
    }
}
