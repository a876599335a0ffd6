package com.jetbrains.toolbox.extension.registration

import com.jetbrains.toolbox.extension.registration.strategy.RegistrationStrategy
import okio.Path

/**
 * Runs every strategy for [manifestPath] in order: writing the manifest comes before the record
 * that points at it.
 */
class NativeMessagingHostRegistrarImpl(
    private val manifestPath: Path,
    private val strategies: List<RegistrationStrategy>,
) : NativeMessagingHostRegistrar {
    override fun register() {
        strategies.forEach { it.onRegister(manifestPath) }
    }

    override fun deregister() {
        strategies.forEach { it.onDeregister(manifestPath) }
    }
}
