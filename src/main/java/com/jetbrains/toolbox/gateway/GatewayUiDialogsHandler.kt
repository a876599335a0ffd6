/*
 * Describes dialogs as immutable models published through a single state flow, so one dialog at a
 * time is current. Each model carries a CompletableFuture for its answer: an Int for Message and
 * Description, which come with a button list, a nullable String for TextInput, and Unit for
 * ErrorDescription.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.api.ui.components.TextType
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.CompletableFuture

/**
 * Deals with displaying various dialogs like messages, descriptions, text inputs and errors
 */
interface GatewayUiDialogsHandler {

    /**
     * Null means no dialog is shown; as a StateFlow, collectors see only the latest model, so a
     * quickly replaced dialog may never be observed.
     */
    val currentDialog: StateFlow<DialogModel?>

    sealed interface DialogModel {
        data class Message(
            val title: String,
            val body: String,
            val buttons: List<String>,
            override val future: CompletableFuture<Int>,
        ) : DialogModel

        data class Description(
            val title: String,
            val body: List<DescriptionTree>,
            val buttons: List<String>,
            override val future: CompletableFuture<Int>,
        ) : DialogModel

        data class TextInput(
            val title: String,
            val body: String,
            val textType: TextType,
            val initialValue: String?,
            val acceptButtonText: String,
            val cancelButtonText: String,
            override val future: CompletableFuture<String?>,
        ) : DialogModel

        data class ErrorDescription(
            val error: Throwable,
            override val future: CompletableFuture<Unit>,
        ) : DialogModel

        // Star-projected so generic code can cancel or complete any dialog exceptionally without
        // knowing its result type.
        val future: CompletableFuture<*>
    }

}
