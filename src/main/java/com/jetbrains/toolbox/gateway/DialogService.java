/*
 * Declares asynchronous dialogs; each call returns a CompletableFuture that completes with a
 * Boolean or a ParameterResult.
 */
package com.jetbrains.toolbox.gateway;

import java.util.concurrent.CompletableFuture;

public interface DialogService {
    CompletableFuture<Boolean> showEnvironmentAdditionDialog(String title, String body, Integer timeoutSeconds);

    CompletableFuture<ParameterResult> showAddNewParameterDialog(String parameterName);

    CompletableFuture<Boolean> showConfirmation(String title, String body, String confirmActionLabel, String denyActionLabel);
}
