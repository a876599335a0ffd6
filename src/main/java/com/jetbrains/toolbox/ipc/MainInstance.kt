/*
 * The result of starting IPC as the main instance.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.ToolboxApplication

internal interface MainInstance : IpcStartResult {
    fun startIpc(app: ToolboxApplication)
}
