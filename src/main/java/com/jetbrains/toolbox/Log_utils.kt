/*
 * Sets a log prefix in the SLF4J MDC for the coroutines of a block, and appended prefixes chain
 * onto the current one.
 */
package com.jetbrains.toolbox

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.slf4j.MDCContext

/*
Add specific context to the log
 */
fun logPrefixContext(prefix: String?): CoroutineContext.Element = prefix?.let { MDCContext(mapOf("prefix" to "$prefix > ")) } ?: MDCContext()

/**
 * The MDCContext used here holds only the prefix key, so other MDC entries are absent inside the
 * block.
 */
private suspend fun <T> withNewLogPrefix(
    prefix: String?,
    block: suspend CoroutineScope.() -> T
): T = withContext(logPrefixContext(prefix), block)

/**
 * Nests on the current prefix: with "a > " already set, appending "b" makes "a > b > ".
 */
suspend fun <T> withAppendedLogPrefix(prefix: String, block: suspend CoroutineScope.() -> T): T =
    withNewLogPrefix("${coroutineContext[MDCContext]?.contextMap?.get("prefix") ?: ""}$prefix", block)

suspend fun currentMdcContext(): CoroutineContext =
    coroutineContext.currentMdcContext()

fun CoroutineContext.currentMdcContext(): CoroutineContext =
    this[MDCContext.Key] ?: EmptyCoroutineContext

val remoteDevStartupLogsDirectory = logsDirectory.resolve("RemoteDevStartupLogs")
