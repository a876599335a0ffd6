package com.jetbrains.toolbox.api.remoteDev.environments

import com.jetbrains.toolbox.api.core.util.LoadableState
import kotlinx.coroutines.flow.StateFlow

/**
 * An environment whose provider lists its IDEs and projects itself.
 */
interface ManualEnvironmentContentsView : EnvironmentContentsView {
    val ideListState: StateFlow<LoadableState<List<CachedIdeStub>>>

    val projectListState: StateFlow<LoadableState<List<CachedProjectStub>>>
}
