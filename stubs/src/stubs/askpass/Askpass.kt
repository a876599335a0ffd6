// Stand-in for the app's native askpass helper, the program that ssh and ssh-add run as SSH_ASKPASS
// with the prompt as its argument. It speaks the app's askpass socket protocol: it connects to the
// Unix socket in TB_ASKPASS_SOCKET_PATH, writes `<TB_ASKPASS_SESSION_ID><TB_ASKPASS_CONNECTION_KEY_SEPARATOR><prompt>`
// in UTF-8, closes its sending side to end the request, reads the answer until the app closes the
// connection and prints it for ssh. No answer (the app closes without one) exits with 1, as a
// cancelled prompt does. Each exchange is noted in TB_ASKPASS_LOG when the app names that file.
//
// Run: stubs/askpass <prompt> (the wrapper puts this on the app's class path)
package stubs.askpass

import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.time.Instant
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val prompt = args.joinToString(" ")
    val socket = System.getenv("TB_ASKPASS_SOCKET_PATH") ?: fail("TB_ASKPASS_SOCKET_PATH is not set")
    val separator = System.getenv("TB_ASKPASS_CONNECTION_KEY_SEPARATOR") ?: fail("TB_ASKPASS_CONNECTION_KEY_SEPARATOR is not set")
    val session = System.getenv("TB_ASKPASS_SESSION_ID").orEmpty()

    val answer = SocketChannel.open(StandardProtocolFamily.UNIX).use { channel ->
        channel.connect(UnixDomainSocketAddress.of(socket))
        val request = ByteBuffer.wrap("$session$separator$prompt".toByteArray(Charsets.UTF_8))
        while (request.hasRemaining()) channel.write(request)
        channel.shutdownOutput()
        val received = java.io.ByteArrayOutputStream()
        val buffer = ByteBuffer.allocate(4096)
        while (channel.read(buffer.clear()) >= 0) received.write(buffer.array(), 0, buffer.position())
        received.toString(Charsets.UTF_8)
    }
    log("session $session, prompt '$prompt': ${if (answer.isEmpty()) "no answer" else "answered"}")
    if (answer.isEmpty()) exitProcess(1)
    println(answer)
}

private fun log(line: String) {
    val file = System.getenv("TB_ASKPASS_LOG")?.takeIf { it.isNotBlank() } ?: return
    runCatching {
        Files.writeString(Paths.get(file), "${Instant.now()} $line\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND)
    }
}

private fun fail(message: String): Nothing {
    System.err.println("askpass: $message")
    log(message)
    exitProcess(2)
}
