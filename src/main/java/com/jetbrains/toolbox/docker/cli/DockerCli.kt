/*
 * Runs the `docker` command-line tool to serve a DockerEngine. Listing and inspection go through
 * runDocker, which blocks on the ProcessRunner until docker exits, gathers its output into strings
 * and decodes it as JSON into the Cli*Record classes. Copying, exec and start go through the
 * suspending docker overload, which returns a live Process whose streams the method or its caller
 * then drives. copyToContainer writes a tar stream into docker's stdin while a coroutine on the
 * injected scope drains stderr.
 */
package com.jetbrains.toolbox.docker.cli

import com.jetbrains.toolbox.docker.ContainerInspectRecord
import com.jetbrains.toolbox.docker.ContainerLsFilter
import com.jetbrains.toolbox.docker.ContainerLsRecord
import com.jetbrains.toolbox.docker.DockerEngine
import com.jetbrains.toolbox.docker.ImageInspectRecord
import com.jetbrains.toolbox.docker.io.copyTarStreamTo
import com.jetbrains.toolbox.docker.util.startProcess
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.ProcessRunner
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.tinylog.kotlin.Logger
import com.jetbrains.toolbox.docker.cli.output.CliContainerInspectRecord
import com.jetbrains.toolbox.docker.cli.output.CliContainerLsRecord
import com.jetbrains.toolbox.docker.cli.output.CliImageInspectRecord
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Implementation of [DockerEngine] based on the `docker` command-line utility.
 */
class DockerCli(
  private val processes: ProcessRunner,
  private val coroutineScope: CoroutineScope
) : DockerEngine {

  override fun listContainers(
    all: Boolean, filters: List<ContainerLsFilter>
  ): List<ContainerLsRecord> {
    // Filters become flat argument pairs. For example, Label("env", "dev") gives "--filter",
    // "label=\"env=dev\"".
    val filterArguments = filters.flatMap(ContainerLsFilter::toCliArguments)
    val (stdout) = runDocker(buildList {
      addAll(listOf("ps", "--format", "json", "--no-trunc"))
      if (all) add("--all")
      addAll(filterArguments)
    })

    // `ps --format json` prints one JSON object per line, so each line is decoded on its own.
    // Blank lines, such as the trailing newline added by appendLine, are skipped. No containers
    // means empty output and an empty list.
    return stdout.lines().filter(String::isNotBlank).map {
      Logger.trace { "Trying to decode information about Docker container from the line: $it" }

      it.trim().decodeAsDockerPsRecord()
    }
  }

  override fun inspectContainer(id: String): ContainerInspectRecord {
    val (stdout) = runDocker(listOf("inspect", "--type=container", id))
    // inspect prints a JSON array, and only its first element is used. An empty array raises
    // IllegalStateException through error().
    val record = stdout.decodeDockerInspectOutput().firstOrNull()

    return record ?: error("Can't find inspection for $id")
  }

  override fun inspectImage(id: String): ImageInspectRecord {
    val (stdout) = runDocker(listOf("inspect", "--type=image", id))
    val record = stdout.decodeDockerInspectImageOutput().firstOrNull()

    return record ?: error("Can't find inspection for $id")
  }

  override suspend fun copyFromContainer(containerId: String, sourcePath: String): TarArchiveInputStream {
    // The "-" target makes docker write a tar archive of sourcePath to stdout. The returned stream
    // reads that pipe directly and is not closed here.
    val process = docker(listOf("cp", "$containerId:$sourcePath", "-"))

    return TarArchiveInputStream(process.inputStream)
  }

  override suspend fun copyToContainer(
    tarInputStream: TarArchiveInputStream,
    containerId: String,
    targetPath: String
  ) {
    // The "-" source makes docker read the tar archive from its stdin.
    val arguments = listOf("cp", "-", "$containerId:$targetPath")
    val process = docker(arguments)
    val commandLine = (listOf("docker") + arguments).joinToString(" ")

    // Drain stderr in the background so the process doesn't block on a full pipe
    coroutineScope.launch(Dispatchers.IO) {
      process.errorReader().lineSequence().forEach {
        Logger.trace("[$commandLine] [stderr] $it")
      }

      val exitCode = process.waitFor()
      if (exitCode != 0) Logger.trace("[$commandLine] exited with code $exitCode")
    }

    withContext(Dispatchers.IO) {
      // Closing stdin marks the end of the archive. Without that, docker cp would wait for more
      // input and never exit.
      process.outputStream.use {
        tarInputStream.copyTarStreamTo(process.outputStream)
      }
    }

    withContext(Dispatchers.IO) {
      // Returns only after docker has finished writing into the container. The exit code is not
      // checked here; only the background coroutine logs a nonzero one.
      process.waitFor()
    }
  }

  override suspend fun startContainer(containerId: String) {
    // Waits for `docker start`, so the commands run in the container next find it running.
    withContext(Dispatchers.IO) { docker(listOf("start", containerId)).waitFor() }
  }

  override suspend fun exec(
    containerId: String,
    command: List<String>,
    workingDirectory: String?,
    environment: Map<String, String>,
    interactive: Boolean
  ): Process {
    val options = buildList {
      if (workingDirectory != null) addAll(listOf("-w", workingDirectory))

      // Each entry becomes its own "-e NAME=value" pair, so values may contain spaces without
      // further splitting.
      environment.forEach { (name, value) -> add("-e"); add("$name=$value") }

      if (interactive) add("-i")
    }

    // Options must come before the container id, because docker treats everything after it as the
    // command. The Process is returned unwaited, and the caller handles its streams.
    return docker(listOf("exec") + options + containerId + command)
  }

  private fun runDocker(arguments: List<String>): ProcessOutput {
    val stdout = StringBuilder()
    val stderr = StringBuilder()
    // appendLine adds a newline after every line, so non-empty stdout always ends with one.
    val handler: ProcessOutputHandler = ProcessOutputHandler.ReadLineByLine(stdout::appendLine)
    val errHandler: ProcessOutputHandler = ProcessOutputHandler.ReadLineByLine(stderr::appendLine)

    docker(arguments, handler, errHandler)

    // The exit code is not returned, and the callers here read only stdout.
    return ProcessOutput(stdout.toString(), stderr.toString())
  }

  private fun docker(arguments: List<String>, handleOut: ProcessOutputHandler, handleErr: ProcessOutputHandler) {
    Logger.trace { "Executing `docker ${arguments.joinToString(" ")}`" }

    processes.executeProcessAndWait(File("docker"), arguments, null, handleOut, handleErr)
  }

  private suspend fun docker(arguments: List<String>): Process {
    Logger.trace { "Executing `docker ${arguments.joinToString(" ")}`" }

    return startProcess(listOf("docker") + arguments)
  }
}

/**
 * ignoreUnknownKeys lets docker output carry fields that the Cli*Record classes don't declare
 * without failing the decode.
 */
private val json = Json { ignoreUnknownKeys = true }
fun String.decodeAsDockerPsRecord(): ContainerLsRecord {
  return json.decodeFromString(CliContainerLsRecord.serializer(), this)
}

fun String.decodeDockerInspectOutput(): List<ContainerInspectRecord> {
  return json.decodeFromString(ListSerializer(CliContainerInspectRecord.serializer()), this)
}

fun String.decodeDockerInspectImageOutput(): List<ImageInspectRecord> {
  return json.decodeFromString(ListSerializer(CliImageInspectRecord.serializer()), this)
}

private fun ContainerLsFilter.toCliArguments(): List<String> {
  return when (this) {
    is ContainerLsFilter.Label -> {
      // With a value, the filter is label="key=value" with literal quotes. Without one, it is
      // label=key, which matches any value of that label.
      val filterLabelValue = if (value != null) "\"$key=$value\"" else key
      listOf("--filter", "label=$filterLabelValue")
    }
  }
}
