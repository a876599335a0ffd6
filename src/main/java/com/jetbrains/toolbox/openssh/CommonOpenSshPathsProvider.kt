/*
 * Exposes a list of SSH executables plus an optional one to recommend.
 */
package com.jetbrains.toolbox.openssh

interface CommonOpenSshPathsProvider {
    val paths: List<SshExecutable>
    val defaultRecommendedExecutable: SshExecutable?
}
