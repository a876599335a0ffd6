package com.jetbrains.toolbox.tools.model

/**
 * Marks a handler or configurator that integrates a tool into the operating system (desktop
 * files, registrations, shortcuts): such handlers run last and skip hidden tools.
 */
interface OsIntegration
