package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.extensions.parseFragment
import java.net.URI

/**
 * The client build that a join link asks for (its `cb` fragment parameter), or null when it names none.
 */
fun URI.getBuildNumberOrNull(): BuildNumber? = parseFragment()["cb"]?.takeIf { it.isNotBlank() }?.let(::BuildNumber)
