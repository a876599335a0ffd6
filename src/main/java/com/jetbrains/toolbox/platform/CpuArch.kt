/*
 * Names the two processor architectures that the platform code distinguishes.
 */
package com.jetbrains.toolbox.platform

enum class CpuArch { X86_64, ARM64 }
