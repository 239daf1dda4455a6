/*
 * Checks AldetecApi against a MockWebServer: how non-JSON and error replies turn into
 * IllegalStateException messages, when the unauthorized callback fires, and what method, path,
 * header and body a request carries. Each test enqueues replies in order and reads the recorded
 * requests back in the same order.
 */
package id.aldetec.app

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** On Robolectric, whose android-all supplies org.json as the app has it. */
@RunWith(RobolectricTestRunner::class)
class AldetecApiTest {
    private val server = MockWebServer()
    private var unauthorized = 0
    private lateinit var api: AldetecApi

    @Before
    fun start() {
        server.start()
        // The base URL property points at this run's server and is set before the api is created
        // on the next line.
        System.setProperty("aldetec.apiBaseUrl", server.url("/api").toString())
        api = AldetecApi { unauthorized++ }
    }

    @After
    fun stop() = server.shutdown()

    private fun reply(status: Int, body: String, type: String = "application/json") =
        server.enqueue(MockResponse().setResponseCode(status).setHeader("Content-Type", type).setBody(body))

    /**
     * Runs a suspend call to completion, requires it to throw IllegalStateException and returns
     * that exception's message.
     */
    private fun failure(call: suspend () -> Unit): String? = assertThrows(IllegalStateException::class.java) { runBlocking { call() } }.message

    @Test
    fun nonJsonReplyFailsEvenOnSuccess() {
        reply(200, "<html>ok</html>", "text/html")
        assertEquals("Server sedang mengalami gangguan. Silakan coba beberapa saat lagi.", failure { api.get("/x") })
    }

    @Test
    fun jsonUnauthorizedCallsOnUnauthorizedOnlyWithToken() {
        reply(401, """{"message":"Token invalid"}""")
        reply(401, """{"message":"Token invalid"}""")
        assertEquals("Token invalid", failure { api.get("/user/profile", "abc") })
        assertEquals(1, unauthorized)
        // A call without a token gets the same 401 but must not count as an unauthorized session.
        failure { api.post("/auth/mobile/login", null) }
        assertEquals(1, unauthorized)
        // takeRequest returns the first recorded request, the GET that carried the token.
        assertEquals("Bearer abc", server.takeRequest().getHeader("Authorization"))
    }

    @Test
    fun errorMessageIsThrownAndPostWithoutBodySendsEmptyObject() {
        reply(400, """{"message":"PIN harus 6 angka."}""")
        assertEquals("PIN harus 6 angka.", failure { api.put("/announcements/a/read", null) })
        val request = server.takeRequest()
        assertEquals("PUT /api/announcements/a/read", "${request.method} ${request.path}")
        assertEquals("{}", request.body.readUtf8())
    }
}
