/*
 * Schedules callables on the main looper and returns them as Futures, with or without a delay.
 * Each callable runs inside a FutureTask. When it throws, the failure is logged with the caller's
 * stack trace attached, and it still reaches anyone calling get().
 */
package com.mivozo.threading

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import org.slf4j.LoggerFactory

/**
 * Every task below runs on the main looper.
 */
private val mainHandler = Handler(Looper.getMainLooper())

private val logger = LoggerFactory.getLogger("MainExt")

/**
 * Calling get() on the returned Future from the main thread would block forever.
 */
fun <T> runInMain(callable: () -> T): Future<T> {
    val task = FutureTask(callable)
    // Created on the caller's thread so a logged failure carries the caller's stack trace.
    val err = Exception("runInMain")
    mainHandler.post { runTaskReportingErrors(task, err) }
    return task
}

private fun runTaskReportingErrors(task: FutureTask<*>, err: Exception) {
    try {
        // If the task was cancelled meanwhile, run() does nothing, and the cancel check keeps
        // get() from throwing a CancellationException that is not caught.
        task.run()
        // FutureTask keeps the callable's failure; get() hands it on here.
        if (!task.isCancelled) task.get()
    } catch (ex: ExecutionException) {
        // The callable's exception is added to err as suppressed, so the log shows both stacks.
        err.addSuppressed(ex.cause)
        logger.warn("runInMain", err)
    }
}


fun <T> runInMainDelayed(delayMillis: Long, callable: () -> T): Future<T> {
    val task = FutureTask(callable)
    val err = Exception("runInMainDelayed")
    mainHandler.postDelayed({
        runDelayedTask(err, task)
    }, delayMillis)
    return task
}

private fun runDelayedTask(err: Exception, task: FutureTask<*>) {
    // Cancelling the Future before the delay ends makes the post a no-op.
    if (task.isCancelled)
        return

    try {
        task.run()
        // Same steps as runTaskReportingErrors once past the early cancel check.
        if (!task.isCancelled) task.get()
    } catch (ex: ExecutionException) {
        err.addSuppressed(ex.cause)
        logger.warn("runInMainDelayed", err)
    }
}
