/*
 * A pair of hooks that publish a manifest path when registering and withdraw it when
 * deregistering.
 */
package com.jetbrains.toolbox.extension.registration.strategy

import okio.Path

interface RegistrationStrategy {
    fun onRegister(manifestFile: Path)
    fun onDeregister(manifestFile: Path)
}
