/*
 * Adds the four public platform and build fields of an EnterpriseSettingsRequest to a URL as query
 * parameters; tools and batch are private and left out.
 */
package com.jetbrains.toolbox.enterprise.rest

import okhttp3.HttpUrl

fun HttpUrl.Builder.addEnterpriseSettingsRequest(
    req: EnterpriseSettingsRequest,
): HttpUrl.Builder {
    return this
        .addQueryParameter("toolbox-version", req.toolboxBuildNumber.toString())
        .addQueryParameter("os", req.os)
        .addQueryParameter("os-version", req.osVersion)
        .addQueryParameter("arch", req.arch)
}
