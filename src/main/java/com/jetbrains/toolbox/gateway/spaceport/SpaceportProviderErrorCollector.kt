/*
 * Shows a Toolbox error for each `State.Error` from `loadingState`, using the fixed id
 * `envs-load-fail`. `Loading` and null values are ignored.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.coroutines.flow.FlowCollector

class SpaceportProviderErrorCollector(
    private val provider: SpaceportProvider,
) : FlowCollector<State?> {
    override suspend fun emit(value: State?) {
        if (value is State.Error) {
            provider.errorsManager.showError(
                id = "envs-load-fail",
                title = provider.i18n.ptrl(value.message),
                message = value.error?.message?.let { provider.i18n.pnotr(it) }
                    ?: provider.i18n.ptrl("Unknown error, try again later"),
            )
        }
    }
}
