/*
 * Creates Netty fast-thread-local threads. Each name combines the prefix, this factory's number
 * taken from the shared outer counter, and a per-factory thread count. For example, the third
 * factory with prefix "io" names its threads "io 3-1", "io 3-2".
 */
package com.intellij.station.comms.common.netty.util

import io.netty.util.concurrent.FastThreadLocalThread
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class NettyThreadFactory(namePrefix: String, outerCounter: AtomicInteger) : ThreadFactory {
    private val innerCounter = AtomicInteger()
    private val namePrefix = "$namePrefix ${outerCounter.incrementAndGet()}-"

    override fun newThread(r: Runnable): Thread =
        FastThreadLocalThread(r, namePrefix + innerCounter.incrementAndGet())
}
