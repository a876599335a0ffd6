/*
 * Holds a fix's label, its action, and whether it may run again.
 */
package com.jetbrains.toolbox.gateway.impl

class ProblemFix(val text: String, val action: () -> Unit, val isRepeatable: Boolean = false)
