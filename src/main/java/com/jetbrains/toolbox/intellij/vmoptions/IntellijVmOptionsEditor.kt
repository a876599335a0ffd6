/*
 * Changes the inherited option map by Key, so applying an option of an existing kind, such as a
 * second Xmx, replaces the old entry in place instead of adding another line.
 */
package com.jetbrains.toolbox.intellij.vmoptions

class IntellijVmOptionsEditor(options: List<VmOption>) : IntellijVmOptionsProvider(options), VmOptionsEditor {
    override fun applyVmOption(other: VmOption) {
        optionMap[other.getKey()] = other
    }

    override fun removeVmOption(other: VmOption) {
        optionMap.remove(other.getKey())
    }

    override fun setSystemProperty(name: String, value: String) {
        applyVmOption(VmOption.createSystemOption(name.getWithoutSystemPrefix(), value))
    }

    override fun removeSystemProperty(name: String) {
        optionMap.remove(Key.System(name.getWithoutSystemPrefix()))
    }

    override fun removeOptionsByPrefix(prefix: String) {
        // Matching keys are collected into a list before removal, so the map isn't changed while
        // it is being iterated; matching uses each option's toString() text.
        optionMap
            .asSequence()
            .filter { (_, v) -> v.toString().startsWith(prefix) }
            .map { (k, _) -> k }
            .toList()
            .forEach {
                optionMap.remove(it)
            }
    }

    override fun clear() {
        optionMap.clear()
    }

    /**
     * Returns a separate provider built from a snapshot of the current options.
     */
    fun asVmOptionsProvider(): IntellijVmOptionsProvider = IntellijVmOptionsProvider(options)
}
