package com.jetbrains.toolbox.intellij.vmoptions

/**
 * value is the collector's name alone, e.g. "G1" for -XX:+UseG1GC, which toString gives back.
 */
data class GcOptionImpl(override val value: String) : VmOption.GC {
    override fun toString(): String = "-XX:+Use${value}GC"
}
