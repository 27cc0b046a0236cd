/*
 * Stand-in for the uni-app UTS runtime: the base types a UTS plug-in is built on, and the
 * JavaScript-like helpers its code calls (setTimeout and clearTimeout run on the main looper).
 */
package io.dcloud.uts

import android.app.Application
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

@Target(AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD)
annotation class JsonNotNull

open class UTSObject

open class UTSJSONObject

/** A JS function handed to native code. */
abstract class UTSCallback {
    abstract operator fun invoke(vararg args: Any?): Any?
}

/** What the host calls on the plug-in when the app starts. */
interface UTSAndroidHookProxy {
    fun onCreate(application: Application)
}

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
private val timers = ConcurrentHashMap<Int, Runnable>()
private val lastTimerId = AtomicInteger()

fun setTimeout(callback: () -> Unit, timeout: Number): Number {
    val id = lastTimerId.incrementAndGet()
    val task = Runnable {
        timers.remove(id)
        callback()
    }
    timers[id] = task
    mainHandler.postDelayed(task, timeout.toLong())
    return id
}

fun clearTimeout(id: Number) {
    timers.remove(id.toInt())?.let { mainHandler.removeCallbacks(it) }
}

fun String.concat(other: String): String = this + other

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())
