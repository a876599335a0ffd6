package com.jetbrains.toolbox.api.remoteDev.environments

/**
 * What an environment offers for its contents; the kinds below say how it is reached.
 */
interface EnvironmentContentsView
