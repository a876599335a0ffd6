/*
 * Holds at most one dialog in a state flow: showDialog sets a model only when none is current, and
 * once the model's future completes, hideDialog clears it only if it is still current.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.gateway.GatewayUiDialogsHandler.DialogModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import org.tinylog.kotlin.Logger

class GatewayDialogHandlerImpl : GatewayUiDialogsHandler {

    override val currentDialog = MutableStateFlow<DialogModel?>(null)

    fun showDialog(model: DialogModel): Boolean {
        model.future.handle { _, _ ->
            hideDialog(model, false)
        }
        return currentDialog.compareAndSet(expect = null, update = model)
    }

    fun hideDialog(model: DialogModel, force: Boolean) {

        if (currentDialog.compareAndSet(expect = model, update = null)) {
            model.future.cancel(false)
        } else {
            if (force) {
                // Force clears any current dialog, even a different model, and cancels its future.
                currentDialog.getAndUpdate { null }?.future?.cancel(false)
                Logger.warn("hideDialog force-hid a dialog")
            }
        }
    }
}
