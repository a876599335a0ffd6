package com.jetbrains.toolbox.datamodel

/** The generator of organisation-server service instances, one per signed-in account. */
interface SpaceServiceGenerator : ServiceGenerator<SpaceServiceInstance>
