/*
 * Implements the toolbox UI calls for one plugin. Window and page requests are forwarded to the
 * window manager and the shared UI state. Each popup builds a dialog model holding a fresh
 * CompletableFuture and hands it to the dialog handler, which completes it with a button index or
 * entered text. The calling coroutine suspends on that future until the dialog closes. When the
 * handler refuses because another dialog is open, the caller gets a CancellationException.
 * Snackbars go through the snackbar manager with ids that carry the plugin id.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.api.ui.ToolboxUi
import com.jetbrains.toolbox.api.ui.components.TextType
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.gateway.GatewayDialogHandlerImpl
import com.jetbrains.toolbox.gateway.GatewayUiDialogsHandler
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.SnackbarManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runBlocking
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture

class ToolboxUiImpl(
    private val pluginId: PluginId,
    private val uiGlobalState: UIGlobalState,
    private val windowManager: WindowManager,
    private val dialogsHandler: GatewayDialogHandlerImpl,
    private val snackbarManager: SnackbarManager,
    private val scope: CoroutineScope,
    private val i18n: I18n,
) : ToolboxUi {

    override fun showWindow() {
        // runBlocking blocks the calling thread until the suspend call finishes, so this
        // non-suspending override returns only once the window manager is done.
        runBlocking {
            windowManager.showWindow()
        }
    }

    override fun showUiPage(page: UiPage) {
        runBlocking {
            // The event carries the plugin id, so the global state knows which plugin owns the
            // page; hiding uses the same pairing.
            uiGlobalState.processEvent(UIEvent.GatewayShowPage(pluginId.id, page))
        }
    }

    override fun hideUiPage(page: UiPage) {
        runBlocking {
            uiGlobalState.processEvent(UIEvent.GatewayHidePage(pluginId.id, page))
        }
    }

    suspend fun showInfoPopup(header: LocalizableString, text: LocalizableString, okText: LocalizableString?) {
        val result = CompletableFuture<Int>()
        dialogsHandler.showDialog(
            GatewayUiDialogsHandler.DialogModel.Message(
                header.localize(i18n),
                text.localize(i18n),
                listOf(okText?.localize(i18n) ?: "OK"),
                result
            )
        ).also {
            // Here a refused dialog throws at once instead of failing the future; callers see the
            // same exception type either way.
            if (it.not()) {
                throw CancellationException("Another dialog is already being shown")
            }
        }
        // The chosen button index is awaited only to suspend until the dialog closes; its value is
        // discarded.
        result.await()
    }

    /**
     * The header and button label are localized here, but the description trees are passed on
     * unchanged.
     */
    override suspend fun showInfoPopup(header: LocalizableString, body: List<DescriptionTree>, okText: LocalizableString?) {
        val result = CompletableFuture<Int>()
        dialogsHandler.showDialog(
            GatewayUiDialogsHandler.DialogModel.Description(
                header.localize(i18n),
                body,
                listOf(okText?.localize(i18n) ?: "OK"),
                result
            )
        ).also {
            if (it.not()) {
                // Failing the future makes the await below throw. Kotlin coroutines use this same
                // exception class for cancellation, so the caller treats it as being cancelled,
                // not as a crash.
                result.completeExceptionally(CancellationException("Another dialog is already being shown"))
            }
        }
        result.await()
    }

    override suspend fun showErrorInfoPopup(error: Throwable) {
        val result = CompletableFuture<Unit>()
        dialogsHandler.showDialog(
            GatewayUiDialogsHandler.DialogModel.ErrorDescription(
                error,
                result
            )
        ).also {
            if (it.not()) {
                result.completeExceptionally(CancellationException("Another dialog is already being shown"))
            }
        }
        // Completes with Unit once the error dialog is dismissed.
        return result.await()
    }

    suspend fun showYesNoPopup(
        header: LocalizableString,
        text: LocalizableString,
        yesText: LocalizableString?,
        noText: LocalizableString?
    ): Boolean {
        val result = CompletableFuture<Int>()
        // Button order matters: the yes label sits at index 0 and the no label at index 1, which
        // is what the index check below relies on.
        dialogsHandler.showDialog(
            GatewayUiDialogsHandler.DialogModel.Message(
                header.localize(i18n),
                text.localize(i18n),
                listOf(yesText?.localize(i18n) ?: "Yes", noText?.localize(i18n) ?: "No"),
                result
            ),
        ).also {
            if (it.not()) {
                result.completeExceptionally(
                    CancellationException("Another dialog is already being shown")
                )
            }
        }
        // Only index 0 maps to true. For example, 1 for the no button, or any other index, gives
        // false.
        return result.thenApply { it == 0 }.await()
    }

    suspend fun showOkCancelPopup(
        header: LocalizableString,
        text: LocalizableString,
        okText: LocalizableString?,
        cancelText: LocalizableString?
    ): Boolean {
        val result = CompletableFuture<Int>()
        // Same two-button layout as the yes/no popup, with the ok label at index 0.
        dialogsHandler.showDialog(
            GatewayUiDialogsHandler.DialogModel.Message(
                header.localize(i18n),
                text.localize(i18n),
                listOf(okText?.localize(i18n) ?: "Ok", cancelText?.localize(i18n) ?: "Cancel"),
                result
            )
        ).also {
            if (it.not()) {
                result.completeExceptionally(
                    CancellationException("Another dialog is already being shown")
                )
            }
        }
        // True only when the first button, ok, was chosen.
        return result.thenApply { it == 0 }.await()
    }

    suspend fun showTextInputPopup(
        header: LocalizableString,
        text: LocalizableString,
        initialText: LocalizableString?,
        textType: TextType,
        okText: LocalizableString?,
        cancelText: LocalizableString?
    ): String? {
        // The future is typed String?, so the awaited result passes on a null from the dialog
        // unchanged.
        val result = CompletableFuture<String?>()
        dialogsHandler.showDialog(
            GatewayUiDialogsHandler.DialogModel.TextInput(
                header.localize(i18n),
                text.localize(i18n),
                textType,
                initialText?.localize(i18n),
                okText?.localize(i18n) ?: "Ok",
                cancelText?.localize(i18n) ?: "Cancel",
                result
            )
        ).also {
            if (it.not()) {
                result.completeExceptionally(
                    CancellationException("Another dialog is already being shown")
                )
            }
        }
        return result.await()
    }

    override suspend fun showSnackbar(
        id: String,
        header: LocalizableString,
        text: LocalizableString,
        actionLabel: LocalizableString?,
    ): Boolean {
        // Prefixing with the plugin id keeps ids apart across plugins: two plugins that both pass
        // "sync" get two different snackbar ids.
        return snackbarManager.showSnackbar(
            SnackbarInfo(
                header = header.localize(i18n),
                body = text.localize(i18n),
                actionLabel = actionLabel?.localize(i18n) ?: "Close",
                id = "${pluginId.id}-$id"
            )
        ).let {
            // Either action counts as acted on. Every other snackbar result returns false.
            it == SnackbarResult.PrimaryAction || it == SnackbarResult.SecondaryAction
        }
    }
}
