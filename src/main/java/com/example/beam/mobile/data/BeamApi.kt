/*
 * The HTTP client of the TV's JSON answers (/shared/beam-tv-api.md): GET of a path under the TV's
 * base, and POST of a control command. Both run on the IO dispatcher.
 */
package com.example.beam.mobile.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object BeamApi {
    /** GET [path] under [base] as a JSON object; a non-2xx answer throws [HttpError]. */
    suspend fun get(base: String, path: String, timeoutMs: Int): JSONObject = withContext(Dispatchers.IO) {
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.connectTimeout = timeoutMs
        c.readTimeout = timeoutMs
        try {
            if (c.responseCode !in 200..299) throw HttpError(c.responseCode)
            JSONObject(c.inputStream.bufferedReader().use { it.readText() })
        } finally {
            c.disconnect()
        }
    }

    /**
     * POST /control with [body]; the answer is `{ok, err}`. A refusal that comes with a non-2xx code
     * is still read, and only an answer that isn't JSON throws [HttpError].
     */
    suspend fun control(base: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val c = URL("$base/control").openConnection() as HttpURLConnection
        c.connectTimeout = 10_000
        c.readTimeout = 10_000
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        try {
            c.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = c.responseCode
            val text = (if (code in 200..299) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }
            runCatching { JSONObject(text ?: "") }.getOrElse { throw HttpError(code) }
        } finally {
            c.disconnect()
        }
    }
}
