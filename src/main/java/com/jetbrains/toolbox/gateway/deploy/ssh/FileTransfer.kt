/*
 * Uploads a local file to a remote host over an existing SSH connection, either by piping the
 * bytes into a remote dd command or by acting as the sending side of the scp protocol for Windows
 * hosts. Both paths start the remote command and then, inside one coroutine scope, drain its
 * stderr and stdout to the log. At the same time an IO coroutine streams the file through a
 * ProgressInputStream, which writes the fraction sent into the shared state flow. Input is closed
 * after the last byte so the remote command sees end of stream. The scope then waits for the exit
 * code via awaitOrKill with a five minute timeout and raises an error unless the code is 0.
 */
package com.jetbrains.toolbox.gateway.deploy.ssh

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.gateway.deploy.ProgressInputStream
import com.jetbrains.toolbox.gateway.readStreamByLine
import com.jetbrains.toolbox.gateway.ssh.SshConnection
import com.jetbrains.toolbox.gateway.ssh.awaitOrKill
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runInterruptible
import org.tinylog.kotlin.Logger

/**
 * Matches debug lines that report bytes on a channel, such as "debug2: channel 0: rcvd adjust
 * 65536"; handleStderrLines leaves these out of the log.
 */
val uselessSshDebugLineRegex = Regex("^debug2: channel \\d+: (rcvd|written) .*$")

suspend fun uploadFile(localPath: Path, remotePath: String, progressState: MutableStateFlow<Float>, sshConnection: SshConnection, isWindowsHost: Boolean) {
    if (isWindowsHost) {
        uploadFileViaScp(localPath, remotePath, progressState, sshConnection)
    } else {
        uploadFileToUnixHost(localPath, remotePath, progressState, sshConnection)
    }
}

private suspend fun uploadFileToUnixHost(path: Path, remoteTarget: String, consumer: MutableStateFlow<Float>, sshConnection: SshConnection) {
    // The quotes are backslash-escaped only when the local machine runs Windows, e.g. target
    // /tmp/a gives of=\"/tmp/a\" there and of="/tmp/a" elsewhere.
    val ofArgument = if (OS.isWindows) {
        """of=\"$remoteTarget\""""
    } else {
        """of="$remoteTarget""""
    }
    // dd given only of= copies its standard input to the target, so the file bytes must arrive
    // through consumeInput.
    val sshClient = sshConnection.executeCommand(
        listOf("dd", ofArgument).toTypedArray(),
        allocatePty = false,
    )

    val fileSize = Files.size(path)
    // The listener gets a byte count, e.g. 128000 bytes sent of a 256000-byte file sets progress
    // to 0.5.
    val listener = ProgressInputStream.Listener { consumer.value = it.toFloat() / fileSize }

    // coroutineScope returns only after the three launched coroutines finish, so log draining and
    // the upload are awaited together with the exit code.
    coroutineScope {
        val deferredErrorOutput = readStreamByLine(sshClient.getErrorOutput())
        val deferredOutput = readStreamByLine(sshClient.getOutput())

        launch(Dispatchers.IO) {
            deferredErrorOutput.handleStderrLines()
        }
        launch(Dispatchers.IO) {
            deferredOutput.handleStdoutLines()
        }
        launch(Dispatchers.IO) {
            val inputStream = ProgressInputStream(Files.newInputStream(path), 256000L, listener)
            // runInterruptible lets cancellation of the scope interrupt the blocking writes;
            // closing input afterwards gives dd end of file so it can exit.
            runInterruptible {
                sshClient.consumeInput(inputStream)
                sshClient.closeInput()
            }
        }

        // A null code and any nonzero code both throw IllegalStateException, which cancels the
        // scope's remaining children.
        val code = sshClient.awaitOrKill(timeout = 5.minutes)
        if (code == null || code != 0) {
            error("Failed to upload file '$remoteTarget': ssh client exit code $code")
        }
    }
}

private suspend fun uploadFileViaScp(path: Path, remoteTarget: String, consumer: MutableStateFlow<Float>, sshConnection: SshConnection) {
    // C:/tmp/a.zip becomes C:\tmp\a.zip; the text after the last backslash, a.zip, is later sent
    // as the file name in the header.
    val remoteTargetSlash = remoteTarget.replace('/', '\\')
    // With -t, scp runs as the receiving side, reading a header line, the content and a trailing
    // zero byte from its standard input.
    val sshClient = sshConnection.executeCommand(
        listOf(
            "scp",
            "-v",
            "-t",
            remoteTargetSlash
        ).toTypedArray(),
        allocatePty = false,
    )

    val fileSize = Files.size(path)
    val listener = ProgressInputStream.Listener { consumer.value = it.toFloat() / fileSize }

    coroutineScope {
        val deferredErrorOutput = readStreamByLine(sshClient.getErrorOutput())
        val deferredOutput = readStreamByLine(sshClient.getOutput())

        launch(Dispatchers.IO) {
            deferredErrorOutput.handleStderrLines()
        }
        launch(Dispatchers.IO) {
            deferredOutput.handleStdoutLines()
        }
        launch(Dispatchers.IO) {
            val inputStream = ProgressInputStream(Files.newInputStream(path), 256000L, listener)
            runInterruptible {
                // SCP file header: mode, size and file name
                val scpCommand = buildString {
                    // For a 1024-byte file and target C:\tmp\a.zip, the header line is "C0644 1024
                    // a.zip" followed by a newline.
                    append("C0644 ")
                    append(fileSize.toString()).append(' ').append(remoteTargetSlash.substringAfterLast('\\'))
                    append('\n')
                }
                Logger.info("Sending SCP command: >>>$scpCommand<<<")
                // The header goes first because it carries the size that tells scp how many
                // content bytes follow.
                sshClient.consumeInput(scpCommand.toByteArray())
                sshClient.consumeInput(inputStream)

                // zero byte at the end of content:
                val endOfOutputSeparator = ByteArray(1)
                endOfOutputSeparator[0] = 0
                sshClient.consumeInput(endOfOutputSeparator)

                sshClient.closeInput()
            }
        }

        val code = sshClient.awaitOrKill(timeout = 5.minutes)
        if (code == null || code != 0) {
            error("Failed to upload file '$remoteTargetSlash': ssh client exit code $code")
        }
    }
}

/**
 * The remote side's messages go to the log, without ssh's per-packet debug lines.
 */
private suspend fun ReceiveChannel<String>.handleStderrLines() {
    // The loop ends when the channel from readStreamByLine is closed.
    for (line in this) {
        if (!uselessSshDebugLineRegex.matches(line)) Logger.debug { "File transfer stderr: $line" }
    }
}

private suspend fun ReceiveChannel<String>.handleStdoutLines() {
    for (line in this) Logger.debug { "File transfer stdout: $line" }
}
