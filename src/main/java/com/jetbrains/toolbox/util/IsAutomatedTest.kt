package com.jetbrains.toolbox.util

/**
 * True when the program runs under automated tests (the system property `toolbox.automated.test`
 * is "true"), so that such runs announce themselves to the servers.
 */
fun isAutomatedTest(): Boolean = System.getProperty("toolbox.automated.test") == "true"
