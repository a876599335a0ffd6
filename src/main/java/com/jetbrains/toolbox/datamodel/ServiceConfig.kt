package com.jetbrains.toolbox.datamodel

/** What a [ServiceGenerator] needs to connect one service instance. */
interface ServiceConfig
