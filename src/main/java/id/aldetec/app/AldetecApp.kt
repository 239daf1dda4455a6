/*
 * Chooses which screen the app shows from one shared AppState and holds the login, PIN and home
 * screens. AldetecApp creates the AppState and picks among the PIN gate, login, PIN setup and home
 * in a fixed order. A screen therefore only has to change that state for the next screen to
 * appear. The screens start their network work in AppState's scope, not in their own, so a call
 * keeps running after its screen leaves composition. They pass AppState's states and its
 * persisting callbacks on to helpers such as setupAppPin and unlockWithAppPin, while HomeScreen
 * switches between four tabs and loads the profile when it appears.
 */
package id.aldetec.app

import android.content.SharedPreferences
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import id.aldetec.app.ui.components.AldetecCard
import id.aldetec.app.ui.components.StatusBanner
import id.aldetec.app.ui.theme.AldetecColors
import id.aldetec.app.ui.theme.AldetecTypography
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The root: holds the app's state and shows the PIN gate, login, PIN setup or home. */
@Composable
internal fun AldetecApp(api: AldetecApi, preferences: SharedPreferences, sessionExpired: MutableIntState) {
    // The scope belongs to AldetecApp, so a coroutine started from a screen below outlives that
    // screen. For example, the login call keeps running after storing the token replaces
    // LoginScreen.
    val scope = rememberCoroutineScope()
    // AppState's constructor reads the stored session, so a stored PIN hash starts with
    // pinUnlocked false and the gate showing.
    val state = remember { AppState(api, preferences, scope) }
    // Restarts on each change of the counter. The guard skips the first run at 0, so nothing is
    // dropped at start. Each later increment (1, 2, ...) drops the token and, when a PIN is
    // stored, closes the gate.
    LaunchedEffect(sessionExpired.intValue) {
        if (sessionExpired.intValue > 0) state.onSessionExpired()
    }
    Surface(Modifier.fillMaxSize(), color = AldetecColors.Background) {
        // The order matters. With a stored PIN hash and a locked gate, PinGate wins even when a
        // token is present. Without a token, login comes next. A logged-in user with no PIN hash
        // must set one before reaching home, so a fresh login with no PIN leads to PinSetupScreen.
        when {
            state.localPinHash.value != null && !state.pinUnlocked.value -> PinGate(state)
            state.token.value == null -> LoginScreen(state)
            state.localPinHash.value == null -> PinSetupScreen(state)
            else -> HomeScreen(state)
        }
    }
}

/**
 * A scrollable column with 24dp padding and 12dp spacing that puts a bold headline above the given
 * content. The login and PIN screens share it.
 */
@Composable
private fun ScreenColumn(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(title, color = AldetecColors.TextPrimary, fontSize = AldetecTypography.HeadlineSize.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

/** A six-digit PIN field. */
@Composable
internal fun PinField(pin: MutableState<String>, label: String) {
    // Every edit is cut down to its digits and then to the first six, so typing or pasting
    // "12a34567" leaves "123456". The PIN screens enable their buttons only at length 6.
    OutlinedTextField(
        pin.value,
        { pin.value = it.filter(Char::isDigit).take(6) },
        Modifier.fillMaxWidth(),
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true
    )
}

@Composable
private fun LoginScreen(state: AppState) {
    // Plain remember keeps the typed values, the captcha token and the error only while
    // LoginScreen stays composed.
    var identifier by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var captchaToken by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    ScreenColumn("Masuk ke akun") {
        OutlinedTextField(identifier, { identifier = it }, Modifier.fillMaxWidth(), label = { Text("Username atau email") }, singleLine = true)
        OutlinedTextField(
            password,
            { password = it },
            Modifier.fillMaxWidth(),
            label = { Text("Kata sandi") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true
        )
        // Hosts the captcha page in a WebView. The bridge's callbacks set or clear captchaToken,
        // and the sign-in button requires that token.
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    // The first callback keeps the token and clears any error. Expiry and load
                    // failure both drop the token, which disables the button until the captcha is
                    // solved again.
                    val bridge = TurnstileJavascriptBridge(
                        this,
                        { captchaToken = it; error = null },
                        { captchaToken = null; error = "Captcha kedaluwarsa. Selesaikan captcha lagi." },
                        { captchaToken = null; error = "Captcha gagal dimuat. Coba lagi." }
                    )
                    // Registered before loadUrl so that the page loaded next can reach the bridge
                    // under this name.
                    addJavascriptInterface(bridge, "AldetecTurnstile")
                    loadUrl(state.api.baseUrl + "/auth/mobile/turnstile")
                }
            },
            modifier = Modifier.fillMaxWidth().height(120.dp)
        )
        StatusBanner(error)
        Button(
            onClick = {
                busy = true
                state.scope.launch {
                    // busy was raised before the launch, so the button stays disabled for the
                    // whole request. The finally block lowers it whether the call succeeds or
                    // throws.
                    try {
                        val body = JSONObject().put("identifier", identifier).put("password", password).put("turnstileToken", captchaToken)
                        // A reply without data or accessToken throws, and the exception's message
                        // becomes the banner text.
                        val accessToken = state.api.post("/auth/mobile/login", body).getJSONObject("data").getString("accessToken")
                        // Setting the state makes AldetecApp leave the login branch, and
                        // onTokenChanged then writes the same token to preferences.
                        state.token.value = accessToken
                        state.onTokenChanged(accessToken)
                    } catch (e: Exception) {
                        error = e.message ?: "Login gagal."
                    } finally {
                        busy = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = identifier.isNotBlank() && password.isNotBlank() && captchaToken != null && !busy
        ) { Text("Masuk") }
    }
}

@Composable
private fun PinSetupScreen(state: AppState) {
    val pin = remember { mutableStateOf("") }
    val repeat = remember { mutableStateOf("") }
    ScreenColumn("Buat PIN aplikasi") {
        Text("PIN ini membuka aplikasi dan menjadi PIN transaksi.", color = AldetecColors.TextMuted)
        PinField(pin, "PIN 6 angka")
        PinField(repeat, "Ulangi PIN")
        StatusBanner(state.gateError.value)
        Button(
            onClick = {
                if (pin.value != repeat.value) {
                    // A mismatch only sets the shared gate error. The repeat field's length is not
                    // checked on its own, because any difference from the six-digit PIN fails
                    // here.
                    state.gateError.value = "PIN dan ulangannya tidak sama."
                } else state.scope.launch {
                    // setupAppPin receives the states and callbacks it may change, including
                    // gateBusy, which also disables this button while it is set.
                    setupAppPin(
                        state.api, pin.value, state::onAppPinConfigured, state::onTokenChanged, state.gateBusy, state.gateError,
                        state.token, state.localPinSalt, state.localPinHash, state.refreshToken, state.pinFailedAttempts,
                        state.pinLockedUntil, state.pinUnlocked
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = pin.value.length == 6 && !state.gateBusy.value
        ) { Text("Simpan PIN") }
    }
}

@Composable
private fun PinGate(state: AppState) {
    val pin = remember { mutableStateOf("") }
    ScreenColumn("Masukkan PIN aplikasi") {
        PinField(pin, "PIN")
        StatusBanner(state.gateError.value)
        Button(
            onClick = {
                state.scope.launch {
                    // pin.value is read at launch, and the field is emptied only after
                    // unlockWithAppPin returns, whatever the result.
                    unlockWithAppPin(
                        pin.value, state.api, state::onAppPinFailureStateChanged, state::onTokenChanged,
                        state::onRefreshTokenChanged, state::onAppPinCleared, state.pinLockedUntil, state.gateError, state.gateBusy,
                        state.localPinSalt, state.localPinHash, state.pinFailedAttempts, state.refreshToken, state.token, state.pinUnlocked
                    )
                    pin.value = ""
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = pin.value.length == 6 && !state.gateBusy.value
        ) { Text("Buka") }
        TextButton({
            state.scope.launch {
                // Lets a user leave at the gate without the PIN. revokeAppSession receives the
                // token and PIN states together with the clearing callbacks.
                revokeAppSession(
                    state.api, state.refreshToken, state.gateError, state.token, state.localPinSalt, state.localPinHash,
                    state.pinUnlocked, state::onTokenChanged, state::onAppPinCleared
                )
            }
        }) { Text("Keluar dari perangkat") }
    }
}

@Composable
private fun HomeScreen(state: AppState) {
    // rememberSaveable keeps the chosen tab across activity recreation. Indexes 0 to 3 match the
    // four labels below.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Runs each time HomeScreen enters composition, so passing the PIN gate or logging in again
    // fetches the profile anew. loadProfile launches in AppState's scope and returns at once.
    LaunchedEffect(Unit) { loadProfile(state.scope, state.api, state.token, state.profile, state.error) }
    Column(Modifier.fillMaxSize()) {
        TabRow(tab) {
            listOf("Beranda", "Deposit", "Tarik", "Akun").forEachIndexed { index, label ->
                Tab(tab == index, { tab = index }, text = { Text(label) })
            }
        }
        // Any index other than 0, 1 or 2 falls to the account tab.
        when (tab) {
            0 -> BerandaTab(state)
            1 -> DepositTab(state)
            2 -> TarikTab(state)
            else -> AkunTab(state)
        }
    }
}

@Composable
private fun AkunTab(state: AppState) {
    // Null means the profile has not loaded. A failed load keeps the spinner showing, with the
    // error banner above it.
    val profile = state.profile.value
    Column(Modifier.verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        StatusBanner(state.error.value)
        AldetecCard {
            if (profile == null) {
                CircularProgressIndicator()
            } else {
                Text(profile.username, color = AldetecColors.TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(profile.email, color = AldetecColors.TextMuted)
                Text(profile.phone + if (profile.phoneVerified) " · terverifikasi" else " · belum terverifikasi", color = AldetecColors.TextMuted)
                Text("Level ${profile.level}", color = AldetecColors.TextPrimary)
                Text("Saldo ${rupiah(profile.balance)}", color = AldetecColors.TextPrimary)
            }
        }
        Button({
            state.scope.launch {
                // endAppSession receives the session, PIN, profile and product states along with
                // the clearing callbacks.
                endAppSession(
                    state.api, state::onTokenChanged, state::onAppPinCleared, state.refreshToken, state.token, state.profile,
                    state.localPinSalt, state.localPinHash, state.pinUnlocked, state.pinFailedAttempts, state.pinLockedUntil,
                    state.selectedProduct, state.error
                )
            }
        }, Modifier.fillMaxWidth()) { Text("Keluar") }
    }
}
