package dev.brivavan.tsundoku.tv

import java.net.HttpURLConnection
import java.net.URL

/**
 * Checks whether an origin is a Tsundoku server by fetching its web manifest. Any failure — a
 * dead address, a refused connection, a timeout — counts as not found; [check] never throws.
 */
object Probe {
    /** The path fetched from each origin. */
    const val PATH = "/manifest.webmanifest"

    /**
     * Applies to connect and to read separately, so one probe can take about 6 s, more across
     * redirects.
     */
    private const val TIMEOUT_MS = 3000

    fun urlOf(origin: String) = origin.trimEnd('/') + PATH

    /** A 2xx answer whose body mentions "tsundoku", in any case. */
    fun accepts(status: Int, body: String): Boolean = status in 200..299 && body.contains("tsundoku", ignoreCase = true)

    /** Whether [origin] answers [PATH] in a way [accepts]; false on any exception. */
    fun check(origin: String): Boolean {
        return try {
            val conn = (URL(urlOf(origin)).openConnection() as HttpURLConnection).apply {
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                instanceFollowRedirects = true
                requestMethod = "GET"
            }
            val status = conn.responseCode
            // Non-2xx bodies are read too, but accepts still rejects them by status.
            val body = (if (status in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()
            val accepted = accepts(status, body)
            conn.disconnect()
            accepted
        } catch (_: Exception) {
            false
        }
    }

}
