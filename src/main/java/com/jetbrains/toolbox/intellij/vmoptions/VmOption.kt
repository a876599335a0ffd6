/*
 * Sorts JVM option strings into heap size, system property, garbage collector and unrecognized
 * kinds, and decides when two options fill the same slot. createVmOption tests the prefixes in
 * order, and isSameAs lets callers replace an option rather than duplicate it.
 */
package com.jetbrains.toolbox.intellij.vmoptions

sealed interface VmOption {
    interface GC: VmOption
    interface System: VmOption {
        val name: String
    }
    interface Xmx: VmOption, Comparable<Xmx> {
        val bytes: Long

        fun inMegaBytes(): Int
    }
    interface Unknown: VmOption

    val value: String

    /**
     * Any two GC or Xmx options match, so only one of each counts; unknown options match on full
     * text, system properties on name alone.
     */
    fun isSameAs(other: VmOption): Boolean {
        return when {
            this is GC && other is GC -> true
            this is Xmx && other is Xmx -> true
            this is Unknown && other is Unknown -> value == other.value
            this is System && other is System -> name == other.name
            else -> false
        }
    }

    companion object {
        fun createVmOption(option: String): VmOption {
            return when {
                option.startsWith("-Xmx") && XmxOptionImpl.isValidXmx(option) -> createXmxOption(option.removePrefix("-Xmx"))
                option.startsWith("-D") && option.contains("=") -> {
                    // limit = 2 keeps later '=' in the value: "-Da=b=c" gives name "-Da", value
                    // "b=c".
                    val (name, value) = option.split("=", limit = 2)
                    createSystemOption(name, value)
                }
                option.startsWith("-XX:+Use") && (option.endsWith("GC")) -> {
                    // "-XX:+UseG1GC" yields "G1".
                    GcOptionImpl(option.substringAfter("-XX:+Use").substringBefore("GC"))
                }
                else -> UnknownOptionImpl(option)
            }
        }

        fun createXmxOption(value: String): Xmx {
            return XmxOptionImpl(value)
        }

        fun createSystemOption(name: String, value: String): System {
            return SystemOptionImpl(name.removePrefix("-D"), value)
        }
    }
}
