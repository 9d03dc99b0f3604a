package com.mivozo

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private var executor: ExecutorService? = null
private val singleExecutor = Executors.newSingleThreadExecutor()
private fun getBackgroundThreadPool(): ExecutorService {
    if (executor == null) {
        val cpu = Runtime.getRuntime().availableProcessors()
        val min = 5
        val max = cpu * 2 + 1
        val corePoolSize = Math.max(min, max)
        // Up to corePoolSize threads run tasks; when all are busy, further tasks wait in the
        // queue. Idle threads end after 60 s. For example, 4 CPUs gives max(5, 9) = 9 threads.
        executor = ThreadPoolExecutor(
            corePoolSize,
            corePoolSize,
            60,
            TimeUnit.SECONDS,
            LinkedBlockingQueue()
        ).apply { allowCoreThreadTimeOut(true) }
    }
    return executor!!
}

private val log: Logger = LoggerFactory.getLogger("ThreadExt")
/**
 * doAsync block thread pool
 */
fun <T : Any> doAsync(callable: () -> T): Future<T> {
    // Created on the calling thread so the logged trace shows where doAsync was called. The
    // failure is attached as suppressed.
    val exp = Exception("doAsync");
    return getBackgroundThreadPool().submit<T> {
        try {
            callable()
        } catch (e: Throwable) {
            exp.addSuppressed(e)
            log.warn("doAsync", exp)
            // A failed task completes its Future with null instead of throwing from get().
            null
        }
    }
}
