/*
 * Pairs a tool's optional custom name with an optional split-mode flag.
 */
package com.jetbrains.toolbox.tools

data class CompactToolSettings(override val customName: String?, val runInSplitMode: Boolean?) : HasCustomName
