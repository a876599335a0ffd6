@file:JvmName("VmOptionsEditorKt")

package com.jetbrains.toolbox.intellij.vmoptions

fun VmOptionsEditor.applyVmOptions(others: Iterable<VmOption>) = others.forEach {
    applyVmOption(it)
}

/**
 * A distinct JVM name is needed because both overloads erase to Iterable.
 */
@JvmName("applyVmOptionsStrings")
fun VmOptionsEditor.applyVmOptions(others: Iterable<String>) = applyVmOptions(others.map { VmOption.createVmOption(it) })
