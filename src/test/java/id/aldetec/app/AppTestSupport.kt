package id.aldetec.app

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** MainActivity with its coroutines resumed on the test thread, not on the IO thread that answered. */
@OptIn(ExperimentalTestApi::class)
fun appRule(): AppRule = createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())

/** mockwebserver as the service: each test answers the routes it needs; any other gets a JSON 404. */
class FakeService : ExternalResource() {
    private val server = MockWebServer()
    private val replies = ConcurrentHashMap<String, MockResponse>()
    private val calls = CopyOnWriteArrayList<Pair<String, String>>()

    fun on(route: String, body: String, status: Int = 200) {
        replies[route] = MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body)
    }

    /** The JSON bodies sent to a route such as "POST /deposit/create", oldest first. */
    fun sent(route: String): List<JSONObject> = calls.filter { it.first == route }.map { JSONObject(it.second.ifEmpty { "{}" }) }

    override fun before() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val route = "${request.method} ${request.path!!.removePrefix("/api")}"
                calls += route to request.body.readUtf8()
                return replies[route] ?: MockResponse().setResponseCode(404).setHeader("Content-Type", "application/json")
                    .setBody("""{"message":"Tidak ditemukan: $route"}""")
            }
        }
        server.start()
        System.setProperty("aldetec.apiBaseUrl", server.url("/api").toString())
    }

    /**
     * A state write as the test ends posts Compose's snapshot message to the main looper, which
     * Robolectric resets before the next test and so leaves it without one: run that message first.
     */
    override fun after() {
        shadowOf(Looper.getMainLooper()).idle()
        server.shutdown()
    }
}

val preferences get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("aldetec_session", Context.MODE_PRIVATE)

fun AppRule.waitForText(text: String) = waitUntil(10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Waits for the field or button, as a user waits for the screen, then uses it. */
fun AppRule.type(label: String, value: String) {
    waitUntil(10_000) { onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithText(label).performTextReplacement(value)
}

fun AppRule.click(text: String) {
    waitUntil(10_000) { onAllNodes(hasText(text) and hasClickAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasText(text) and hasClickAction()).performClick()
}

/** Writes a stored session and starts the activity again, as a restart would. */
fun AppRule.restart(vararg stored: Pair<String, Any>) {
    preferences.edit().apply {
        stored.forEach { (key, value) -> if (value is Long) putLong(key, value) else putString(key, value.toString()) }
    }.commit()
    activityRule.scenario.recreate()
}

/** A stored PIN 123456 and refresh token "lama", with the gate closed after a restart. */
fun AppRule.restartWithPin() {
    val salt = newLocalPinSalt()
    restart("token" to "akses-lama", "refreshToken" to "lama", "pinSalt" to salt, "pinHash" to deriveLocalPinHash("123456", salt))
}

/** Logged in with no PIN yet: sets up PIN 123456 and waits for the home tabs. */
fun AppRule.signIn(service: FakeService) {
    service.on("POST /auth/mobile/session/setup", """{"data":{"accessToken":"akses","refreshToken":"segar"}}""")
    restart("token" to "login")
    type("PIN 6 angka", "123456")
    type("Ulangi PIN", "123456")
    click("Simpan PIN")
    waitForText("Beranda")
}
