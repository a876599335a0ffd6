// Stand-in for the docker command (no docker engine runs here). It answers the subcommands and flags
// that the app's docker CLI client uses: `ps --format json --no-trunc [--all] [--filter label=...]`,
// `inspect --type=container|image <id>`, `cp <id>:<path> -`, `cp - <id>:<path>`, `start <id>` and
// `exec [-w dir] [-e NAME=VALUE]... [-i] <id> <command>...`.
//
// Containers live in a folder (STUB_DOCKER_HOME, default ~/.stub-docker/containers): one folder a
// container, named by its id, holding `container.json` (Name, Image, Config.Env, Config.Labels,
// NetworkSettings.Ports, in docker's inspect form; inspect adds the ports that the container's
// processes listen on; State is kept by `start`) and `root/`, the container's file system. A path
// inside the container is that path under `root/`; `exec` runs the command on this machine with
// absolute arguments and -e values mapped under `root/` (those whose first folder root/ holds, or that
// this machine lacks), the container's Env plus the -e values as its environment, and -w (or root/) as
// its working directory. Java programs take the container's home and /tmp (through a short link in
// this machine's temporary folder) as theirs.
//
// Run: stubs/docker <subcommand> ... (the wrapper puts this on the app's class path)
package stubs.docker

import java.io.File
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Instant
import kotlin.system.exitProcess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream

private val store: Path = Paths.get(
    System.getenv("STUB_DOCKER_HOME") ?: (System.getProperty("user.home") + "/.stub-docker/containers")
).toAbsolutePath()

private class Container(val dir: Path) {
    val id: String get() = dir.fileName.toString()
    val root: Path get() = dir.resolve("root")
    var record: JsonObject = Json.parseToJsonElement(Files.readString(dir.resolve("container.json"))).jsonObject
    val running: Boolean get() = record["State"]?.jsonObject?.get("Running")?.jsonPrimitive?.content == "true"
    val labels: Map<String, String>
        get() = record["Config"]?.jsonObject?.get("Labels")?.jsonObject.orEmpty().mapValues { it.value.jsonPrimitive.content }
    val env: Map<String, String>
        get() = record["Config"]?.jsonObject?.get("Env")?.jsonArray.orEmpty().map { it.jsonPrimitive.content }
            .associate { it.substringBefore('=') to it.substringAfter('=', "") }

    /** A container path as the path under the container's root. */
    fun hostPath(path: String): Path = root.resolve(path.removePrefix("/")).normalize()

    fun save() = Files.writeString(dir.resolve("container.json"), record.toString())
}

private fun containers(): List<Container> =
    if (!Files.isDirectory(store)) emptyList()
    else Files.list(store).use { s -> s.filter { Files.isRegularFile(it.resolve("container.json")) }.sorted().map(::Container).toList() }

/** Docker accepts an id, a unique id prefix or a name. */
private fun find(ref: String): Container =
    containers().firstOrNull { it.id == ref || it.record["Name"]?.jsonPrimitive?.content?.removePrefix("/") == ref.removePrefix("/") }
        ?: containers().filter { it.id.startsWith(ref) }.singleOrNull()
        ?: fail("Error: No such container: $ref")

private fun fail(message: String): Nothing {
    System.err.println(message)
    exitProcess(1)
}

fun main(args: Array<String>) {
    when (args.firstOrNull()) {
        "ps" -> ps(args.drop(1))
        "inspect" -> inspect(args.drop(1))
        "cp" -> cp(args.getOrNull(1) ?: fail("usage: cp SRC DEST"), args.getOrNull(2) ?: fail("usage: cp SRC DEST"))
        "start" -> args.drop(1).forEach { start(find(it)); println(it) }
        "exec" -> exitProcess(exec(args.drop(1)))
        else -> fail("stand-in docker: unknown command '${args.firstOrNull()}' (ps, inspect, cp, start, exec)")
    }
}

private fun ps(args: List<String>) {
    val all = "--all" in args || "-a" in args
    // Label filters come as label=key or label="key=value" (the client quotes the pair).
    val filters = args.withIndex().filter { it.value == "--filter" }.mapNotNull { args.getOrNull(it.index + 1) }
        .filter { it.startsWith("label=") }.map { it.removePrefix("label=").trim('"') }
    containers().filter { all || it.running }.filter { c ->
        filters.all { f -> if ('=' in f) c.labels[f.substringBefore('=')] == f.substringAfter('=') else f in c.labels }
    }.forEach { c ->
        println(buildJsonObject {
            put("ID", c.id)
            put("Names", c.record["Name"]?.jsonPrimitive?.content?.removePrefix("/") ?: c.id)
            put("Image", c.record["Image"]?.jsonPrimitive?.content ?: "")
            put("Labels", c.labels.entries.joinToString(",") { "${it.key}=${it.value}" })
            put("State", if (c.running) "running" else "exited")
            put("Status", if (c.running) "Up" else "Exited (0)")
        })
    }
}

private fun inspect(args: List<String>) {
    val type = args.firstOrNull { it.startsWith("--type=") }?.removePrefix("--type=") ?: "container"
    val refs = args.filterNot { it.startsWith("--") }
    val records = refs.map { ref ->
        if (type == "image") {
            // Images are those that containers name; they run on this machine, so its OS and architecture.
            containers().firstOrNull { it.record["Image"]?.jsonPrimitive?.content == ref } ?: fail("Error: No such image: $ref")
            val arch = System.getProperty("os.arch").let { if (it == "aarch64") "arm64" else if (it == "x86_64") "amd64" else it }
            buildJsonObject { put("Id", ref); put("Os", System.getProperty("os.name").lowercase()); put("Architecture", arch) }
        } else {
            val c = find(ref)
            JsonObject(c.record + mapOf(
                "Id" to JsonPrimitive(c.id),
                "State" to (c.record["State"] ?: state(false)),
                "Config" to JsonObject(mapOf("Env" to JsonArray(emptyList()), "Labels" to JsonObject(emptyMap())) + (c.record["Config"]?.jsonObject ?: emptyMap())),
                "NetworkSettings" to buildJsonObject {
                    put("Ports", JsonObject(listeningPorts(c) + c.record["NetworkSettings"]?.jsonObject?.get("Ports")?.jsonObject.orEmpty()))
                },
            ))
        }
    }
    println(JsonArray(records))
}

/**
 * The containers run on this machine's network: each TCP port that a process of the container (one
 * that a `docker exec` of it started) listens on (a LISTEN entry, state 0A, of /proc/net/tcp or tcp6,
 * found by its socket's inode) counts as published to the same port number.
 */
private fun listeningPorts(c: Container): Map<String, JsonArray> {
    val execs = ProcessHandle.allProcesses().filter { p ->
        runCatching { File("/proc/${p.pid()}/cmdline").readText().split('\u0000') }.getOrDefault(emptyList()).let { "stubs.docker.DockerKt" in it && "exec" in it && c.id in it }
    }
    val sockets = execs.toList().flatMap { it.descendants().toList() }.flatMap { p -> File("/proc/${p.pid()}/fd").listFiles().orEmpty().toList() }
        .mapNotNull { runCatching { Files.readSymbolicLink(it.toPath()).toString() }.getOrNull()?.removeSurrounding("socket:[", "]") }.toSet()
    return listOf("/proc/net/tcp", "/proc/net/tcp6").map(::File).filter { it.canRead() }.flatMap { it.readLines().drop(1) }
        .map { it.trim().split(Regex("\\s+")) }.filter { it.getOrNull(3) == "0A" && it.getOrNull(9) in sockets }
        .map { it[1].substringAfterLast(':').toInt(16) }.distinct()
        .associate { port -> "$port/tcp" to JsonArray(listOf(buildJsonObject { put("HostIp", "127.0.0.1"); put("HostPort", "$port") })) }
}

private fun state(running: Boolean) = buildJsonObject {
    put("Status", if (running) "running" else "exited")
    put("Running", running)
    put("Paused", false)
    put("Restarting", false)
    put("StartedAt", Instant.now().toString())
}

private fun start(c: Container) {
    if (c.running) return
    Files.createDirectories(c.root)
    c.record = JsonObject(c.record + ("State" to state(true)))
    c.save()
}

private fun cp(source: String, target: String) {
    if (target == "-") {
        val c = find(source.substringBefore(':'))
        val path = c.hostPath(source.substringAfter(':'))
        if (!Files.exists(path)) fail("Error: Could not find the file ${source.substringAfter(':')} in container ${c.id}")
        TarArchiveOutputStream(System.out).use { tar ->
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)
            Files.walk(path).use { files ->
                files.forEach { file ->
                    val name = path.fileName.resolve(path.relativize(file)).toString()
                    tar.putArchiveEntry(TarArchiveEntry(file.toFile(), name))
                    if (Files.isRegularFile(file)) Files.copy(file, tar)
                    tar.closeArchiveEntry()
                }
            }
        }
    } else if (source == "-") {
        val c = find(target.substringBefore(':'))
        val dir = c.hostPath(target.substringAfter(':'))
        Files.createDirectories(dir)
        TarArchiveInputStream(System.`in`).use { tar ->
            generateSequence { tar.nextEntry }.forEach { entry ->
                val file = dir.resolve(entry.name).normalize()
                if (!file.startsWith(c.root)) fail("Error: entry ${entry.name} leaves the container")
                when {
                    entry.isDirectory -> Files.createDirectories(file)
                    entry.isSymbolicLink -> { Files.createDirectories(file.parent); Files.deleteIfExists(file); Files.createSymbolicLink(file, Paths.get(entry.linkName)) }
                    else -> {
                        Files.createDirectories(file.parent)
                        Files.newOutputStream(file).use { out: OutputStream -> tar.copyTo(out) }
                        if (entry.mode and "111".toInt(8) != 0) file.toFile().setExecutable(true, false)
                    }
                }
            }
        }
    } else fail("stand-in docker: cp copies between a container and '-' only")
}

private fun exec(args: List<String>): Int {
    var i = 0
    var workDir: String? = null
    val extraEnv = mutableMapOf<String, String>()
    while (i < args.size && args[i].startsWith("-")) {
        when (args[i]) {
            "-w", "--workdir" -> workDir = args[++i]
            "-e", "--env" -> args[++i].let { extraEnv[it.substringBefore('=')] = it.substringAfter('=', "") }
            "-i", "-t", "-it", "--interactive", "--tty" -> Unit
            else -> fail("stand-in docker: unknown exec option ${args[i]}")
        }
        i++
    }
    val c = find(args.getOrNull(i) ?: fail("usage: exec [OPTIONS] CONTAINER COMMAND [ARG...]"))
    if (!c.running) fail("Error response from daemon: container ${c.id} is not running")
    val command = args.drop(i + 1).ifEmpty { fail("usage: exec [OPTIONS] CONTAINER COMMAND [ARG...]") }
    // The container's paths are those under its root: absolute arguments and -e values whose first
    // folder the root holds, or that this machine lacks, are mapped there; /bin/sh and the like stay.
    fun map(value: String): String {
        if (!value.startsWith("/")) return value
        val top = value.removePrefix("/").substringBefore('/')
        return if ((top.isNotEmpty() && Files.exists(c.root.resolve(top))) || !File(value).exists()) c.hostPath(value).toString() else value
    }
    val builder = ProcessBuilder(command.map(::map))
        .directory((workDir?.let(c::hostPath) ?: c.root).toFile().also { it.mkdirs() })
        .inheritIO()
    builder.environment().putAll(c.env)
    extraEnv.forEach { (name, value) -> builder.environment()[name] = map(value) }
    // The container's own home and /tmp, and none of this machine's session folders, for the Java
    // programs it runs too (java takes its home from this machine's user, not from HOME).
    builder.environment().remove("XDG_RUNTIME_DIR")
    // A socket's path stays under 108 bytes, as in a container whose /tmp is short: java reaches the
    // container's /tmp through a short link in this machine's temporary folder.
    val tmp = Paths.get(System.getProperty("java.io.tmpdir"), "stub-docker-${c.id.take(12)}")
    val containerTmp = Files.createDirectories(c.hostPath("/tmp"))
    runCatching { Files.deleteIfExists(tmp); Files.createSymbolicLink(tmp, containerTmp) }
    builder.environment()["JAVA_TOOL_OPTIONS"] = "-Duser.home=${c.hostPath(builder.environment()["HOME"] ?: "/root")} -Djava.io.tmpdir=$tmp"
    return builder.start().waitFor()
}
