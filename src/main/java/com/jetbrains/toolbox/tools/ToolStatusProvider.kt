package com.jetbrains.toolbox.tools

/**
 * Marks a part that learns how running tools are doing (open projects, users, errors) from the
 * tools themselves.
 */
interface ToolStatusProvider
