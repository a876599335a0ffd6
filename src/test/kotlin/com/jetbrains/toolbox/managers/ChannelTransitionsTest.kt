/*
 * Drives the channel state machine built from channelTransitions, with patching disabled, through
 * install, update, downgrade and uninstall. Events are fed one by one, and the state is checked
 * after each step that matters. Each test builds its own machine from a start state, so nothing is
 * shared beyond the fixed channel and tool values. The helpers make a ToolBuild from a build id
 * and the InstalledTool that build produces. The last test checks that the machine's event stream
 * keeps every transition for a subscriber that reads late.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.StateMachineImpl
import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.DefaultApplicationQuality
import com.jetbrains.toolbox.feed.RemoteChecksum
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelBackupEntry
import com.jetbrains.toolbox.tools.model.ChannelBackupOptions
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.model.UpdateFilter
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.datetime.Clock
import okio.Path.Companion.toPath

class ChannelTransitionsTest {
    private val toolId = ApplicationType("Tool")
    /**
     * Every test uses this channel without backups, except where a copy adds them.
     */
    private val channel = Channel(updateFilter = UpdateFilter(), installationDirectory = "/tools/tool".toPath())
    private val noChanges = ChangeOptions.noChanges

    /**
     * The version name is the id up to its last dot, and the major version is the part before the
     * first dot: "2.1.10" gives version "2.1" and major "2".
     */
    private fun build(id: String) = ToolBuild(
        AvailableTool(toolId, "Tool"),
        AvailableVersion(id.substringBeforeLast('.'), DefaultApplicationQuality, ApplicationMajorVersion(id.substringBefore('.'), 1), null, null, null),
        AvailableBuild(
            id = BuildNumber(id), whatsNew = null, type = ApplicationPackageType.entries.first(), stripDirectories = 1, command = "bin/tool.sh".toPath(),
            downloadUrl = "http://127.0.0.1/tool-$id.tar.gz", downloadSize = 10, auth = null,
            checksums = listOf(RemoteChecksum("SHA-256", "00")), arguments = emptyList(), requirements = emptyMap(), dotDesktopExtraEntries = emptyMap(),
        ),
    )

    /**
     * Carries the build's version, number and launch command into an installed tool, so equality
     * checks compare against the same values.
     */
    private fun installed(build: ToolBuild) = InstalledTool(
        toolId = toolId, toolName = "Tool", icon = null, versionName = build.version.name, majorVersion = build.version.majorVersion,
        buildNumber = build.build.id, ordinalBuildNumber = null, launchCommandDefault = build.build.command, supportsRemoteDevelopment = null,
        javaPath = null, propertiesDetected = true,
    )

    /**
     * Each call starts a separate machine at initial, with patching disabled.
     */
    private fun machine(initial: State) = StateMachineImpl(channelTransitions(canApplyPatch = false), initial, ChannelEvent.MultiQueueable::class)

    @Test
    fun `a new tool is downloaded, verified, unpacked, installed and configured, then settles idle`() {
        val build = build("2.1.10")
        val machine = machine(State.PrepareInstallation(toolId, "2.1", build.build.id, InstallSource.Unknown, null, false, ChannelId("c")))
        val tool = installed(build)

        // Install moves from preparing to downloading. Each following event carries what the next
        // state needs: the downloaded file, the unpacked directory, then the copied tool.
        machine.process(ChannelEvent.Request.Install(channel, InstallingTool(build), noChanges, build))
        assertIs<ChannelState.Downloading>(machine.state.value)
        machine.process(ChannelEvent.Downloaded("/downloads/tool.tar.gz".toPath()))
        assertEquals("/downloads/tool.tar.gz".toPath(), assertIs<ChannelState.Verifying>(machine.state.value).file)
        // The state after a successful verification is not checked; unpacking is the next event it
        // takes.
        machine.process(ChannelEvent.VerificationSuccessful)
        machine.process(ChannelEvent.Unpacked("/tmp/unpacked".toPath()))
        assertEquals("/tmp/unpacked".toPath(), assertIs<ChannelState.Installing>(machine.state.value).unpackedDirectory)
        machine.process(ChannelEvent.Copied(channel, tool))
        assertIs<ChannelState.ConfiguringAfterInstall>(machine.state.value)
        // Installed and then Refreshed bring the configured tool to idle, and the options passed
        // with Refreshed become the idle state's options.
        machine.process(ChannelEvent.Installed(ToolInstance(channel, tool)))
        machine.process(ChannelEvent.Refreshed(ToolInstance(channel, tool), noChanges))
        assertEquals(ChannelState.Idle(channel, tool, noChanges), machine.state.value)
    }

    @Test
    fun `a failed verification ends a new install with its reason and keeps an installed tool on an update`() {
        val build = build("2.1.10")
        val install = machine(State.PrepareInstallation(toolId, "2.1", build.build.id, InstallSource.Unknown, null, false, ChannelId("c")))
        install.process(ChannelEvent.Request.Install(channel, InstallingTool(build), noChanges, build))
        install.process(ChannelEvent.Downloaded("/downloads/tool.tar.gz".toPath()))
        // A new install has no installed tool to fall back to, so the failure ends in
        // InstallationUnsuccessful carrying the failure's explanation.
        install.process(ChannelEvent.VerificationFailed)
        val unsuccessful = assertIs<ChannelState.InstallationUnsuccessful>(install.state.value)
        assertEquals(FailedUpdate.Reason.Failed.VerificationFailed.explanation, unsuccessful.reason)

        val current = installed(build)
        val update = machine(ChannelState.Idle(channel, current, noChanges))
        val newer = build("2.2.5")
        update.process(ChannelEvent.Request.UpdateTo(newer))
        update.process(ChannelEvent.Downloaded("/downloads/tool-new.tar.gz".toPath()))
        // An update from idle hits the same failure, but it keeps the current tool and records the
        // build that failed.
        update.process(ChannelEvent.VerificationFailed)
        val failed = assertIs<ChannelState.UpdateFailed>(update.state.value)
        assertEquals(current, failed.tool)
        assertEquals(newer, failed.build)
    }

    @Test
    fun `a downgrade restores the backup of that build when there is one and downloads it otherwise`() {
        val older = build("2.0.3")
        val current = installed(build("2.1.10"))
        // The third ChangeOptions value names the downgrade target, 2.0.3.
        val options = ChangeOptions(null, null, ToolUpdate.Full(older), ChangeOptions.Status.Ok)
        // The backup entry matches the target's build id, which lets the downgrade restore it
        // rather than download it.
        val withBackup = channel.copy(backupOptions = ChannelBackupOptions(setOf(ChannelBackupEntry("/backups/2.0.3".toPath(), older.build.id, Clock.System.now()))))

        val restoring = machine(ChannelState.Idle(withBackup, current, options))
        restoring.process(ChannelEvent.Request.Downgrade)
        assertEquals("/backups/2.0.3".toPath(), assertIs<ChannelState.BackupVerifying>(restoring.state.value).backupDirectory)

        // The same start without backups downloads the target build instead.
        val downloading = machine(ChannelState.Idle(channel, current, options))
        downloading.process(ChannelEvent.Request.Downgrade)
        assertEquals(older, assertIs<ChannelState.Downloading>(downloading.state.value).build)
    }

    @Test
    fun `an uninstall that fails leaves the tool idle, and events a state does not take are refused`() {
        val tool = installed(build("2.1.10"))
        val machine = machine(ChannelState.Idle(channel, tool, noChanges))
        machine.process(ChannelEvent.Request.Uninstall)
        assertIs<ChannelState.Uninstalling>(machine.state.value)
        // A running process with pid 42 makes the uninstall fail, and the machine returns to the
        // identical idle state.
        machine.process(ChannelEvent.UninstallFailed(UninstallResult.Running(Pid(42))))
        assertEquals(ChannelState.Idle(channel, tool, noChanges), machine.state.value)

        machine.process(ChannelEvent.Request.Uninstall)
        machine.process(ChannelEvent.Uninstalled)
        assertEquals(ChannelState.Uninstalled(channel, tool), machine.state.value)
        // Uninstalled takes no verification event, so the machine throws IllegalStateException
        // rather than ignoring it.
        assertFailsWith<IllegalStateException> { machine.process(ChannelEvent.VerificationSuccessful) }
    }

    @Test
    fun `a listener that falls behind still hears every transition`() = runBlocking {
        val tool = installed(build("2.1.10"))
        val machine = machine(ChannelState.Idle(channel, tool, noChanges))
        val heard = mutableListOf<TransitionEvent<State, ChannelEvent>>()
        // UNDISPATCHED runs the collector up to its first suspension before launch returns, so the
        // subscription is in place before the first event.
        val listener = launch(start = CoroutineStart.UNDISPATCHED) { machine.events.collect { heard += it } }
        // Nothing here suspends: the listener reads only once all ten transitions are made.
        repeat(5) {
            // Each round makes two transitions, Refresh then Refreshed, ten in all.
            machine.process(ChannelEvent.Refresh)
            machine.process(ChannelEvent.Refreshed(ToolInstance(channel, tool), noChanges))
        }
        // yield hands the single runBlocking thread to the listener, which then drains the held
        // transitions before cancel.
        yield()
        listener.cancel()
        assertEquals(10, heard.size)
    }
}
