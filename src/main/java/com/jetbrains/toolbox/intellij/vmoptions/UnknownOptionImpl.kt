package com.jetbrains.toolbox.intellij.vmoptions

/**
 * Any other line (another option or a comment), kept and written back as it stands.
 */
data class UnknownOptionImpl(override val value: String) : VmOption.Unknown {
    override fun toString(): String = value
}
