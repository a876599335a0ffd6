package com.jetbrains.toolbox.intellij.vmoptions

/**
 * name excludes the "-D" prefix, which toString adds back: "-Dname=value".
 */
data class SystemOptionImpl(override val name: String, override val value: String) : VmOption.System {
    override fun toString(): String = "-D$name=$value"
}
