/*
 * Provides logging filtered by level, the back-end base address, and the blocking HTTP helper that
 * every back-end call goes through.
 */
package com.fyber.utils

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL

/** Logs through android.util.Log at and above the level, while enabled. */
object FyberLogger {
    enum class Level(val priority: Int) { VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), INFO(Log.INFO), WARNING(Log.WARN), ERROR(Log.ERROR) }

    private var enabled = true
    private var level = Level.WARNING

    fun enableLogging(enable: Boolean) { enabled = enable }
    fun setLoggingLevel(level: Level) { this.level = level }
    fun d(tag: String, message: String) = log(Level.DEBUG, tag, message)
    fun w(tag: String, message: String) = log(Level.WARNING, tag, message)

    private fun log(at: Level, tag: String, message: String) {
        // Levels compare in declaration order: at WARNING, w logs and d is dropped; at DEBUG both
        // log.
        if (enabled && at >= level) Log.println(at.priority, tag, message)
    }
}

object StringUtils {
    fun nullOrEmpty(value: String?) = value.isNullOrEmpty()
}

/** The system property `offerwall.backend` sets the back end's address. */
object FyberBaseUrlProvider {
    fun getBaseUrl(key: String) = System.getProperty("offerwall.backend", "http://localhost:8080") + "/" + key
}

/**
 * Blocks the calling thread for up to 10 s to connect and 10 s per read; passing a body turns on
 * output, which makes HttpURLConnection send a POST.
 */
internal fun httpRequest(url: String, body: String? = null): Pair<Int, String> {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.connectTimeout = 10_000
    connection.readTimeout = 10_000
    if (body != null) {
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
    }
    // A status of 400 or more reads the error stream, so callers get the code and the error body
    // instead of an exception; a missing stream gives an empty body.
    val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
    return connection.responseCode to (stream?.bufferedReader()?.use { it.readText() } ?: "")
}
