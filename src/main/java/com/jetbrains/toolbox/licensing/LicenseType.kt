/*
 * License categories; NCLicenseInfo always reports NON_COMMERCIAL.
 */
package com.jetbrains.toolbox.licensing

enum class LicenseType { NON_COMMERCIAL, GENERAL }
