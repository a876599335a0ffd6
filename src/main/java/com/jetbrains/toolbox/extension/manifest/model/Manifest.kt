package com.jetbrains.toolbox.extension.manifest.model

/**
 * A browser's native messaging host manifest.
 */
interface Manifest
