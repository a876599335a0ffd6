package com.jetbrains.toolbox.gateway.ssh

private const val AUTO_CONNECT_KEY = "TBX_AUTO_CONNECT"
