package com.jetbrains.toolbox.fus

/**
 * Supplies a [FusAssistant]; providers are told apart by their [priority].
 */
interface FusAssistantProvider {
	/**
	 * Provide a [FusAssistant], if any
	 */
	suspend fun getFusAssistant(): FusAssistant?

	enum class Priority {
		// Declaration order fixes the ordinals: DEFAULT is 0 and OVERRIDE_MEDIUM is 1. Reordering
		// changes any ordinal or compareTo result.
		DEFAULT,
		OVERRIDE_MEDIUM,
	}

	val priority: Priority
	val isActive: Boolean
}
