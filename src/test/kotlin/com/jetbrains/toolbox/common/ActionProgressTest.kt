/*
 * Tests ActionProgress step counting and awaitFinish. With a total of 0 the progress is
 * indeterminate and its value stays 0, while steps still accumulate. Once a total is set, the
 * value becomes currentStep / total, capped at 1. awaitFinish returns when the progress is closed
 * or cancelled.
 */
package com.jetbrains.toolbox.common

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.yield

class ActionProgressTest {
    private val title = object : LocalizableString {}

    @Test
    fun `steps give the done fraction once the total is known`() {
        val progress = ActionProgress(0, title)
        progress.advance(50)
        assertEquals(Progress.ProgressType.INDETERMINATE, progress.state.value.type)
        assertEquals(0f, progress.value.value)

        progress.totalSteps(200)
        assertEquals(Progress.ProgressType.NORMAL, progress.state.value.type)
        // The 50 steps taken before the total was known count: 50 / 200 = 0.25.
        assertEquals(0.25f, progress.value.value)
        // The steps now reach 350 of 200, which would be 1.75, yet the value stays at 1 while
        // currentStep keeps the uncapped 350.
        progress.advance(300)
        assertEquals(1f, progress.value.value)
        assertEquals(350, progress.currentStep)
    }

    @Test
    fun `awaitFinish returns once the progress is closed or cancelled`() = runTest {
        val closed = ActionProgress(0, title, totalSteps = 10)
        val waiting = async { awaitFinish(closed) }
        // yield lets the async body start and suspend inside awaitFinish, so isActive shows that
        // it is really waiting.
        yield()
        assertTrue(waiting.isActive)
        closed.close()
        waiting.await()
        assertTrue(closed.state.value.isFinished)

        val cancelled = ActionProgress(0, title)
        cancelled.cancel(title)
        // The progress is already cancelled before this call, so awaitFinish must return at once
        // for a finished state.
        awaitFinish(cancelled)
        assertTrue(cancelled.state.value.isCanceled)
    }
}
