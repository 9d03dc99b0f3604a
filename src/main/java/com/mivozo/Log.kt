/*
 * Gives any object a cached SLF4J logger named after its class, plus debug and error helpers that
 * prefix messages with logTag.
 */
package com.mivozo

import java.util.WeakHashMap
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Weak keys let a cached logger be dropped once its object is collected.
 */
private val loggerCache = WeakHashMap<Any, Logger>()

private var logTag: String = "vip"

val Any.logger: Logger
    get() {
        var l = loggerCache[this]
        if (l == null) {
            l = LoggerFactory.getLogger(javaClass)
            loggerCache[this] = l
        }
        return l!!
    }

fun Any.logd(msg: String) {
    logger.debug("$logTag: $msg")
}

fun Any.loge(msg: String) {
    logger.error("$logTag: $msg")
}
