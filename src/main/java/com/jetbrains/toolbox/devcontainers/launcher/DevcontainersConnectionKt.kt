package com.jetbrains.toolbox.devcontainers.launcher

import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentSettings

/**
 * Evaluated once; every devcontainer connection deploys with these default settings.
 */
internal val DEV_CONTAINER_DEPLOYMENT_SETTINGS = DeploymentSettings()
