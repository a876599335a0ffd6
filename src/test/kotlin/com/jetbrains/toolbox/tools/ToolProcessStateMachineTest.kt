/*
 * Sends toolProcessStateMachine one sequence of events and checks state.value after each step.
 * Discovery and attach give ProcExists, and status answers and timeouts move between ToolActive
 * and ToolError. A shutdown request leads to Exiting, a failure goes back to ProcExists, and Exit
 * gives Terminated. Each check reads the state right after process, so the test relies on process
 * applying an event before it returns.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessEvent.Status.ProcState
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class ToolProcessStateMachineTest {
    private val pid = Pid(42)
    private val channel = ChannelId("c")

    @Test
    fun `a found process is active while its tool answers, in error when it stops, and still runs after a failed shutdown`() {
        val machine = toolProcessStateMachine()
        machine.process(ToolProcessEvent.DiscoverViaStatus(channel, pid))
        // Attach takes the test JVM's own ProcessHandle but pid 42, so the state carries 42.
        machine.process(ToolProcessEvent.Attach(ProcessHandle.current(), pid, null))
        assertEquals(ToolProcessState.ProcExists(pid, channel, null, null), machine.state.value)

        machine.process(ToolProcessEvent.Status(ProcState.Ok, emptySet(), null))
        assertIs<ToolProcessState.ToolActive>(machine.state.value)
        machine.process(ToolProcessEvent.StatusTimeout)
        assertIs<ToolProcessState.ToolError>(machine.state.value)
        machine.process(ToolProcessEvent.Status(ProcState.Ok, emptySet(), null))
        assertIs<ToolProcessState.ToolActive>(machine.state.value)

        machine.process(ToolProcessEvent.Request.Shutdown(forced = false))
        // The non-forced flag is kept in Exiting.
        assertEquals(ToolProcessState.Exiting(pid, false, channel), machine.state.value)
        machine.process(ToolProcessEvent.Failure(IllegalStateException("still running")))
        // A failed shutdown goes back to ProcExists with null fields, not to ToolActive.
        assertEquals(ToolProcessState.ProcExists(pid, channel, null, null), machine.state.value)
        machine.process(ToolProcessEvent.Exit(pid))
        assertEquals(ToolProcessState.Terminated, machine.state.value)
    }
}
