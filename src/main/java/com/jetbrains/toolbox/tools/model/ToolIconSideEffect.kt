/*
 * Declares a stateless singleton that implements SideEffect, usable as a marker value.
 */
package com.jetbrains.toolbox.tools.model

/**
 * As an object, every reference is one shared instance, so equality checks compare identity.
 */
object ToolIconSideEffect : SideEffect
