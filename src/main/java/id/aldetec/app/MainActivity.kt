package id.aldetec.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import id.aldetec.app.ui.theme.AldetecTheme

class MainActivity : ComponentActivity() {
    /** Counts the JSON 401 replies to authenticated calls; the app drops its token on each. */
    private val sessionExpired = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onUnauthorized runs on an IO thread: hand it over to the main thread.
        val api = AldetecApi { runOnUiThread { sessionExpired.intValue++ } }
        val preferences = getSharedPreferences("aldetec_session", MODE_PRIVATE)
        setContent { AldetecTheme { AldetecApp(api, preferences, sessionExpired) } }
    }
}
