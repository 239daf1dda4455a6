/*
 * Sends JSON requests over one shared OkHttpClient with 15-second timeouts and returns the parsed
 * response object. get, post and put all pass through request, which runs the blocking call on the
 * IO dispatcher and adds a bearer header when a token is given. It throws IllegalStateException
 * for a response that is not JSON, cannot be parsed or is unsuccessful. The interceptor sees each
 * response first and calls onUnauthorized on a JSON 401 to a request that carried an Authorization
 * header, before request turns that same response into an exception.
 */
package id.aldetec.app

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * onUnauthorized runs inside execute on an IO dispatcher thread, not on the caller's thread.
 */
class AldetecApi(onUnauthorized: () -> Unit) {
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val response = chain.proceed(chain.request())
            // Only a JSON 401 on an authenticated request counts as an expired session
            val hadAuthorization = chain.request().header("Authorization") != null
            val isJson = response.header("Content-Type").orEmpty().contains("json", ignoreCase = true)
            if (response.code == 401 && hadAuthorization && isJson) {
                onUnauthorized()
            }
            response
        }
        .build()
    /**
     * A system property overrides the build-time URL, and paths are joined by plain concatenation,
     * so a base ending in /api plus the path /me gives /api/me.
     */
    val baseUrl = System.getProperty("aldetec.apiBaseUrl") ?: BuildConfig.API_BASE_URL

    suspend fun get(path: String, token: String? = null): JSONObject = request(path, "GET", null, token)

    suspend fun post(path: String, body: JSONObject?, token: String? = null): JSONObject = request(path, "POST", body, token)

    suspend fun put(path: String, body: JSONObject?, token: String? = null): JSONObject = request(path, "PUT", body, token)

    private suspend fun request(path: String, method: String, body: JSONObject?, token: String?): JSONObject = withContext(Dispatchers.IO) {
        val requestBuilder = Request.Builder().url(baseUrl + path).header("Accept", "application/json")
        if (token != null) requestBuilder.header("Authorization", "Bearer $token")
        if (method == "GET") {
            requestBuilder.get()
        } else {
            // Every non-GET call sends a JSON body, and a null body is sent as an empty object.
            val json = body?.toString() ?: "{}"
            requestBuilder.method(method, json.toRequestBody("application/json; charset=utf-8".toMediaType()))
        }

        client.newCall(requestBuilder.build()).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            val contentType = response.header("Content-Type").orEmpty()
            // Content type is checked before the status, so an HTML error page gets the generic
            // outage message whatever its status code.
            if (!contentType.contains("json", ignoreCase = true)) {
                throw IllegalStateException("Server sedang mengalami gangguan. Silakan coba beberapa saat lagi.")
            }
            val json = runCatching { JSONObject(responseBody) }.getOrElse {
                throw IllegalStateException("Server mengirim respons yang tidak dapat diproses. Silakan coba lagi.")
            }
            if (!response.isSuccessful) {
                // A failed response that is valid JSON shows the server's message field, or else a
                // fallback with the status code, for example 500 when no message is given.
                throw IllegalStateException(json.optString("message").ifBlank { "Request gagal (${response.code})." })
            }
            json
        }
    }
}
