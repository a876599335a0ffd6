package com.jetbrains.toolbox.ipc

/**
 * What taking the application lock gives: a [MainInstance] or a [SecondaryInstance].
 */
internal interface IpcStartResult
