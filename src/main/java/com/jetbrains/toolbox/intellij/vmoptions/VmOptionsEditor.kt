/*
 * Declares edits over VM options, with bulk helpers that parse raw strings and apply each option
 * in order.
 */
@file:JvmName("VmOptionsEditorKt")

package com.jetbrains.toolbox.intellij.vmoptions

interface VmOptionsEditor : VmOptionsProvider {
    fun applyVmOption(option: VmOption)

    fun removeVmOption(option: VmOption)

    fun setSystemProperty(name: String, value: String)

    fun removeSystemProperty(name: String)

    fun removeOptionsByPrefix(prefix: String)

    fun clear()
}

fun VmOptionsEditor.applyVmOptions(others: Iterable<VmOption>) = others.forEach {
    applyVmOption(it)
}

/**
 * The JVM name keeps this overload apart from the one above, since both erase to Iterable.
 */
@JvmName("applyVmOptionsStrings")
fun VmOptionsEditor.applyVmOptions(others: Iterable<String>) = applyVmOptions(others.map { VmOption.createVmOption(it) })
