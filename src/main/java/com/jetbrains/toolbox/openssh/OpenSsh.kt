package com.jetbrains.toolbox.openssh

/**
 * Runs the ssh client of one connection: each command becomes a not yet started process.
 */
interface OpenSsh {
  suspend fun createProcess(command: OpenSshCommand): OpenSshProcess
}
