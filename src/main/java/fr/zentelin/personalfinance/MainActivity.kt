/*
 * A single activity that builds every screen in code for a personal finance service: sign-in and
 * registration, Google sign-in through a PKCE callback, and a five-tab dashboard with overview,
 * movements, accounts, plan and AI chat. Each screen starts with shell(), which replaces the whole
 * view tree, reassigns the shared content and progress views and bumps epoch. async() runs network
 * or file work on one background thread and hands the result back on the UI thread only if epoch
 * is unchanged, so replies meant for a replaced screen are dropped. refresh() loads the dashboard
 * for the selected month into data, and render() draws the current tab from it. Write actions post
 * to the server and then rebuild their screen or call refresh() again.
 */
package fr.zentelin.personalfinance

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowInsets
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedDispatcher
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.text.DateFormat
import java.text.DateFormatSymbols
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Currency
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {
    private lateinit var api: PersonalApi
    private lateinit var session: SecureSession
    private lateinit var content: LinearLayout
    private lateinit var progress: ProgressBar
    /**
     * One worker thread, so background tasks run one at a time in the order they are submitted;
     * onDestroy stops it.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Screen generation counter. shell() and onDestroy increment it, and async compares it with
     * the value it captured, so late results from a previous screen are discarded.
     */
    private var epoch = 0
    /**
     * Selected month as a four-digit year, a dash and a two-digit month, formatted with Locale.US
     * so the digits stay ASCII whatever the device language; monthCalendar parses it back by
     * position.
     */
    private var month = SimpleDateFormat("yyyy-MM", Locale.US).format(Calendar.getInstance().time)
    /**
     * Index into the bottom navigation: 0 overview, 1 movements, 2 accounts, 3 plan, 4 chat,
     * matching the dispatch in render().
     */
    private var tab = 0
    /**
     * Last dashboard payload. An empty object means nothing is loaded, and render() then calls
     * refresh() instead of drawing.
     */
    private var data = JSONObject()
    /**
     * Supported language tags from /config, cached by the login screen or settings so the language
     * picker can open without another request.
     */
    private var languages = emptyList<String>()
    /**
     * Last AI answer, kept so a rebuilt chat tab still shows it; sign-out resets it.
     */
    private var answer = ""
    /**
     * Account id chosen before the document picker opens, read back in onActivityResult because
     * the picker result does not carry it.
     */
    private var importAccount = 0
    /**
     * CSV bytes waiting for the create-document result; they are consumed once and cleared if the
     * picker cannot start.
     */
    private var pendingExport: ByteArray? = null

    // Light palette; onCreate switches to the dark one in night mode.
    private var ink = 0xFF193C3B.toInt()
    private var muted = 0xFF627A78.toInt()
    private var paper = 0xFFF2F8F5.toInt()
    private var surface = Color.WHITE
    /**
     * accent and danger are vals because they are shared by the light and the dark palette.
     */
    private val accent = 0xFF087F75.toInt()
    private val danger = 0xFFBD4659.toInt()

    /**
     * True when the current configuration has the night UI mode bit set.
     */
    private val dark: Boolean get() = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    /**
     * First configured locale, which follows the override applied in attachBaseContext when a
     * language was chosen.
     */
    private val locale: Locale get() = resources.configuration.locales[0]

    private fun text(id: Int): String = getString(id)
    /**
     * Treats a null array as empty and skips elements that are not objects, so callers can iterate
     * missing or mixed arrays without checks.
     */
    private fun JSONArray?.objects(): List<JSONObject> = (0 until (this?.length() ?: 0)).mapNotNull { this?.optJSONObject(it) }
    private fun accounts() = data.optJSONArray("accounts").objects()
    private fun categories() = data.optJSONArray("categories").objects()
    /**
     * Missing can_write reads as false, which hides every add, edit and delete control.
     */
    private fun canWrite() = data.optBoolean("can_write")
    /**
     * True only when the plan object exists and its plus flag is true.
     */
    private fun plus() = data.optJSONObject("plan")?.optBoolean("plus") == true
    private fun currency(): String = data.optJSONObject("profile")?.optString("currency") ?: ""

    /**
     * Formats with the locale's currency style for the given ISO code. Currency.getInstance throws
     * for an unknown or empty code, and the fallback is then the plain localized number followed
     * by the code, for example 12.5 and an unknown code under Locale.US give the number "12.5", a
     * space, then the code.
     */
    private fun money(value: Double, code: String = currency()): String {
        return runCatching {
            NumberFormat.getCurrencyInstance(locale).also { it.currency = Currency.getInstance(code) }.format(value)
        }.getOrDefault("${NumberFormat.getNumberInstance(locale).format(value)} $code")
    }

    /**
     * Strict yyyy-MM-dd parse (lenient off, so a month 13 is rejected) shown as a medium date in
     * the UI locale; anything unparsable is returned unchanged.
     */
    private fun dateLabel(value: String): String = runCatching {
        SimpleDateFormat("yyyy-MM-dd", Locale.US).also { it.isLenient = false }
            .parse(value)!!
            .let { DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(it) }
    }.getOrDefault(value)

    override fun attachBaseContext(base: Context) {
        // Apply the language chosen in the settings before any resource is loaded.
        val language = base.getSharedPreferences("personal_finance_preferences", MODE_PRIVATE).getString("language", null)
        // No stored preference means the system language is used as-is.
        if (language != null) {
            val selected = Locale.forLanguageTag(language)
            // Also changes the process default locale, so formatters that fall back to the default
            // follow the chosen language.
            Locale.setDefault(selected)
            val config = Configuration(base.resources.configuration).apply { setLocale(selected) }
            super.attachBaseContext(base.createConfigurationContext(config))
        } else super.attachBaseContext(base)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The palette must change before any view is built, because label, button and input read
        // these colors when they create their views.
        if (dark) { ink = 0xFFE4F4ED.toInt(); muted = 0xFFA3BAB3.toInt(); paper = 0xFF112827.toInt(); surface = 0xFF1B3734.toInt() }
        session = SecureSession(this)
        // The API client receives a function that reads the localized native_locale resource
        // rather than a fixed string.
        api = PersonalApi(session) { getString(R.string.native_locale) }
        savedInstanceState?.getString("month")?.let { month = it }
        // Bundle.getInt already yields 0 when the key is absent, so a fresh start and a restore
        // without a tab both land on the overview.
        tab = savedInstanceState?.getInt("tab") ?: 0
        // Android 13+ uses the back dispatcher; older versions use onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT) { back() }
        // A recreated activity keeps its intent, whose sign-in callback was already handled.
        if (savedInstanceState != null || !handleOAuth(intent)) if (session.token() == null) login() else refresh()
    }

    /**
     * setIntent makes later intent reads see this one. A sign-in callback is handled first;
     * otherwise a return on the paypal-return host reloads the dashboard when a token exists.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (!handleOAuth(intent) && intent.data?.host == "paypal-return" && session.token() != null) refresh()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only the selected month and tab are kept across recreation.
        outState.putString("month", month)
        outState.putInt("tab", tab)
        super.onSaveInstanceState(outState)
    }

    /**
     * From any tab other than the overview, back returns to the overview; on the overview, or when
     * signed out, it closes the activity. Plan sub-screens keep tab 3, so back from them goes
     * straight to the overview.
     */
    private fun back() { if (session.token() != null && tab != 0) { tab = 0; render() } else finish() }
    @Deprecated("Platform back navigation") override fun onBackPressed() = back()
    /**
     * Incrementing epoch first makes any callback already queued on the UI thread a no-op;
     * shutdownNow then interrupts running work and drops queued tasks.
     */
    override fun onDestroy() { epoch++; executor.shutdownNow(); super.onDestroy() }

    /**
     * Converts dp to pixels with the display density, truncating the fraction.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    private fun rounded(color: Int, radius: Int = 18) = GradientDrawable().apply { setColor(color); cornerRadius = dp(radius).toFloat() }
    private fun view(background: Int = Color.TRANSPARENT) = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(background) }
    private fun label(value: String, size: Int = 15, color: Int = ink, bold: Boolean = false) = TextView(this).apply {
        text = value; textSize = size.toFloat(); setTextColor(color); if (bold) setTypeface(typeface, Typeface.BOLD); setPadding(0, dp(4), 0, dp(4))
    }
    /**
     * Full-width, 50 dp tall button with a top margin; callers that need another size replace
     * layoutParams afterwards.
     */
    private fun button(value: String, secondary: Boolean = false, action: () -> Unit) = Button(this).apply {
        text = value; isAllCaps = false; textSize = 14f; setTextColor(if (secondary) ink else Color.WHITE); background = rounded(if (secondary) paper else accent, 12)
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(50)).apply { topMargin = dp(10) }
        setOnClickListener { action() }
    }
    /**
     * Adds a caption label and then the field itself to the parent and returns the field, so
     * caller order decides the form layout.
     */
    private fun input(parent: LinearLayout, id: Int, type: Int = InputType.TYPE_CLASS_TEXT, initial: String = "") = EditText(this).apply {
        hint = this@MainActivity.text(id); setText(initial); textSize = 16f; setTextColor(ink); setHintTextColor(muted); inputType = type; isSingleLine = true; background = rounded(paper, 10); setPadding(dp(12), dp(10), dp(12), dp(10))
        parent.addView(label(this@MainActivity.text(id), 13, muted)); parent.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, dp(50)).apply { bottomMargin = dp(8) })
    }
    /**
     * Rounded panel appended to the parent, the current content column by default, with a bottom
     * gap between cards.
     */
    private fun card(parent: LinearLayout = content) = view().apply { background = rounded(surface); setPadding(dp(18), dp(16), dp(18), dp(16)); parent.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(14) }) }

    /**
     * Rebuilds the window from scratch: header, a thin progress bar, a scrolling content column
     * and, for signed-in screens, the tab bar. Anything drawn into content must come after this
     * call, because content and progress are replaced here.
     */
    private fun shell(title: String, authenticated: Boolean = true) {
        epoch++
        val root = view(paper).apply {
            // Pad the screen by the system bar insets.
            setOnApplyWindowInsetsListener { target, insets ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Android R and newer read system bar insets through the typed API; older
                    // versions use the deprecated system window insets.
                    val bars = insets.getInsets(WindowInsets.Type.systemBars()); target.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                } else @Suppress("DEPRECATION") target.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
                insets
            }
            addView(LinearLayout(this@MainActivity).apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(dp(20), dp(10), dp(20), dp(8))
                addView(label(title, 24, ink, true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                // The settings button appears only on signed-in screens; sign-in and activation
                // screens pass false.
                if (authenticated) addView(button(text(R.string.settings), true) { settings() }.apply { layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, dp(46)) })
            })
            // Indeterminate bar, hidden until async shows it.
            progress = ProgressBar(this@MainActivity, null, android.R.attr.progressBarStyleHorizontal).apply { isIndeterminate = true; visibility = View.GONE; contentDescription = text(R.string.loading) }
            addView(progress, LinearLayout.LayoutParams(MATCH_PARENT, dp(3)))
            content = view().apply { setPadding(dp(18), dp(12), dp(18), dp(20)) }
            // Weight 1 with zero height lets the scrolling content take all space between the
            // header and the tab bar.
            addView(ScrollView(this@MainActivity).apply { isFillViewport = true; addView(content) }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            if (authenticated) addView(LinearLayout(this@MainActivity).apply {
                // Bottom navigation between the main tabs.
                setBackgroundColor(surface); setPadding(dp(4), dp(6), dp(4), dp(6))
                // Tab order here must match the when in render(); the selected tab gets the accent
                // text and the paper background.
                listOf(R.string.overview, R.string.movements, R.string.accounts, R.string.plan, R.string.ai_chat).forEachIndexed { index, titleId ->
                    addView(button(text(titleId), false) { tab = index; render() }.apply { textSize = 11f; setPadding(0, 0, 0, 0); setTextColor(if (tab == index) accent else muted); background = rounded(if (tab == index) paper else surface, 10) }, LinearLayout.LayoutParams(0, dp(52), 1f))
                }
            })
        }
        // The light status bar flag gives dark status icons on the light palette; the dark palette
        // clears it.
        setContentView(root); window.decorView.systemUiVisibility = if (dark) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    /**
     * Shows the progress bar, runs work inside runCatching on the worker thread, then posts back.
     * The result is delivered only if the activity is alive and still on the screen that started
     * the call; otherwise it is dropped and the bar stays as it was. Errors go to onError when
     * given, else to failure().
     */
    private fun <T> async(work: () -> T, success: (T) -> Unit, onError: ((Throwable) -> Unit)? = null) {
        val screen = epoch; progress.visibility = View.VISIBLE
        executor.execute { val result = runCatching(work); runOnUiThread { if (!isDestroyed && !isFinishing && screen == epoch) { progress.visibility = View.GONE; result.fold(success) { onError?.invoke(it) ?: failure(it) } } } }
    }

    /**
     * Uses the server's own message when non-blank. Otherwise, for example, a 404 with no message
     * becomes server_update_required, 401 session_expired, 403 permission_denied, and anything
     * that is not a PersonalApiException becomes connection_unavailable.
     */
    private fun message(error: Throwable): String {
        val apiError = error as? PersonalApiException ?: return text(R.string.connection_unavailable)
        return apiError.serverMessage.takeIf(String::isNotBlank)
            ?: when { apiError.code == "unexpected_response" || apiError.status == 404 -> text(R.string.server_update_required); apiError.status == 401 -> text(R.string.session_expired); apiError.status == 403 -> text(R.string.permission_denied); else -> text(R.string.connection_unavailable) }
    }
    /**
     * A 401 drops the stored session and cached dashboard and returns to sign-in with the
     * explanation; other errors only show a dialog.
     */
    private fun failure(error: Throwable) {
        if ((error as? PersonalApiException)?.status == 401) { session.clear(); data = JSONObject(); login(message(error)) }
        else AlertDialog.Builder(this).setMessage(message(error)).setPositiveButton(R.string.ok, null).show()
    }

    /**
     * A path starting with a slash is appended to the API base; anything else is parsed as a full
     * URI and must match the base scheme, host and port with no user info, or nothing happens.
     */
    private fun openBrowser(path: String) {
        // Only links to the service's own origin are opened.
        val base = Uri.parse(BuildConfig.API_BASE_URL)
        val uri = if (path.startsWith("/")) Uri.parse(BuildConfig.API_BASE_URL + path) else Uri.parse(path)
        if (uri.scheme != base.scheme || uri.host != base.host || uri.port != base.port || uri.userInfo != null) return
        // CATEGORY_BROWSABLE limits the target to activities that accept browsable links; a
        // missing handler shows a toast instead of crashing.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)) }
            .onFailure { Toast.makeText(this, R.string.connection_unavailable, Toast.LENGTH_LONG).show() }
    }

    /**
     * Unauthenticated shell, so no settings button and no tab bar; register switches between the
     * sign-in and create-account variants of the same card.
     */
    private fun login(error: String = "", register: Boolean = false) {
        shell(text(R.string.app_name), false)
        content.addView(label(text(R.string.native_intro), 30, ink, true)); content.addView(label(text(R.string.login_intro), 15, muted))
        card().apply {
            run {
                addView(label(text(if (register) R.string.create_account else R.string.sign_in), 21, ink, true))
                // The name and confirmation fields exist only in register mode and are null
                // otherwise.
                val name = if (register) input(this, R.string.profile_name) else null
                val email = input(this, R.string.email, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                val password = input(this, R.string.password, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                val confirm = if (register) input(this, R.string.confirm_password, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) else null
                // Consent must be checked before signing in or registering.
                val consent = CheckBox(this@MainActivity).apply { text = getString(R.string.legal_consent); setTextColor(muted) }
                addView(consent)
                addView(LinearLayout(this@MainActivity).apply {
                    addView(button(text(R.string.terms), true) { openBrowser("/legal/terms") }, LinearLayout.LayoutParams(0, dp(44), 1f))
                    addView(button(text(R.string.privacy), true) { openBrowser("/legal/privacy") }, LinearLayout.LayoutParams(0, dp(44), 1f))
                })
                // Shared error line for this card; hidden when there is no initial message.
                val notice = label(error, 13, danger).apply { visibility = if (error.isBlank()) View.GONE else View.VISIBLE }; addView(notice)
                // Local function so both the button and its reference share the captured fields.
                // The email is trimmed but the password is sent as typed; legal_consent is always
                // true here because the check above returns first.
                fun submit() {
                    if (!consent.isChecked) { notice.text = text(R.string.legal_consent); notice.visibility = View.VISIBLE; return }
                    val payload = JSONObject().put("email", email.text.toString().trim()).put("password", password.text.toString()).put("legal_consent", true).apply { if (register) put("name", name?.text.toString()).put("password_confirm", confirm?.text.toString()) }
                    async({
                        api.post(if (register) "/register" else "/login", payload, false)
                    }, { response ->
                        if (register) login(text(R.string.check_email))
                        else { session.save(response); if (response.optBoolean("needs_activation")) activation() else refresh() }
                    }, { notice.text = message(it); notice.visibility = View.VISIBLE })
                }
                addView(button(text(if (register) R.string.create_account else R.string.sign_in), false, ::submit))
                // Google sign-in has the same consent gate as the form.
                val google = button(text(R.string.continue_google), true) {
                    if (!consent.isChecked) { notice.text = text(R.string.legal_consent); notice.visibility = View.VISIBLE } else startGoogle()
                }; addView(google)
                // Switching mode rebuilds the whole screen, so typed values are not carried over.
                addView(button(text(if (register) R.string.already_account else R.string.create_account), true) { login(register = !register) })
                // Runs with this screen's epoch. Caches the supported languages and enables Google
                // only when the server says it is available, explaining otherwise; a failed
                // request disables Google and shows the reason.
                async({ api.get("/config", false) }, { payload -> val values = payload.getJSONArray("supported_languages"); languages = List(values.length(), values::getString); google.isEnabled = payload.optBoolean("google_login_available"); if (!google.isEnabled) { notice.text = text(R.string.google_unavailable); notice.visibility = View.VISIBLE } }, { error -> google.isEnabled = false; notice.text = message(error); notice.visibility = View.VISIBLE })
            }
        }
    }

    /**
     * Stores the PKCE state and verifier in the session and sends the state and challenge to the
     * server's Google start page, along with the app's own callback scheme and the UI language.
     */
    private fun startGoogle() {
        // Create the PKCE state immediately before leaving the app.
        val (state, challenge) = session.beginGoogle()
        val link = Uri.parse(BuildConfig.API_BASE_URL + "/app/login/google/start").buildUpon()
            .appendQueryParameter("app", "personal_finance").appendQueryParameter("mobile_return", "audelapersonalfinance://oauth-callback")
            .appendQueryParameter("client_challenge", challenge).appendQueryParameter("client_state", state).appendQueryParameter("legal_consent", "accepted")
            .appendQueryParameter("lang", getString(R.string.native_locale)).build()
        // With no activity able to open the link, the stored Google state is discarded so a stale
        // verifier cannot be matched later.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, link)) }.onFailure { session.clearGoogle(); login(text(R.string.google_failed)) }
    }

    /**
     * Returns true for any intent that is the app's sign-in callback, successful or not, so
     * onCreate skips its normal start; any other intent returns false.
     */
    private fun handleOAuth(intent: Intent?): Boolean {
        val uri = intent?.data?.takeIf { it.scheme == "audelapersonalfinance" && it.host == "oauth-callback" } ?: return false
        // The returned state must match the stored one to get the verifier that exchanges the ticket.
        val state = uri.getQueryParameter("client_state"); val verifier = session.googleVerifier(state.orEmpty()); val ticket = uri.getQueryParameter("ticket").orEmpty()
        // A failed status, an unknown or mismatched state or a missing ticket all end in sign-in
        // with google_failed after clearing the stored state.
        if (uri.getQueryParameter("status") != "success" || verifier == null || ticket.isBlank()) { session.clearGoogle(); login(text(R.string.google_failed)); return true }
        shell(text(R.string.app_name), false); content.addView(label(text(R.string.loading), 18))
        // Exchanges the ticket and verifier for a session; errors clear the Google state and show
        // the reason on the sign-in screen.
        async({ api.post("/google/exchange", JSONObject().put("ticket", ticket).put("verifier", verifier), false) }, { payload -> session.save(payload); if (payload.optBoolean("needs_activation")) activation() else refresh() }, { error -> session.clearGoogle(); login(message(error)) })
        return true
    }

    /**
     * Shown when the account has no personal plan yet; starting the free plan posts /activate and
     * then loads the dashboard.
     */
    private fun activation() {
        shell(text(R.string.app_name), false); card().apply {
            addView(label(text(R.string.activate_free), 23, ink, true)); addView(label(text(R.string.free_features), 15, muted))
            addView(button(text(R.string.start_free), false) { async({ api.post("/activate") }, { refresh() }) })
            addView(button(text(R.string.sign_out), true) { session.clear(); login() })
        }
    }

    /**
     * Shows a loading screen and fetches the dashboard for month. personal_plan_required leads to
     * activation; other errors show the message with a retry button, and a 401 additionally goes
     * through failure(), which signs out.
     */
    private fun refresh() {
        shell(text(R.string.app_name)); content.addView(label(text(R.string.loading), 18, muted))
        async({ api.get("/dashboard?month=$month") }, { data = it; render() }, { error -> if ((error as? PersonalApiException)?.code == "personal_plan_required") activation() else { content.removeAllViews(); content.addView(label(message(error), 15, danger)); content.addView(button(text(R.string.try_again), false, ::refresh)); if ((error as? PersonalApiException)?.status == 401) failure(error) } })
    }

    /**
     * Redraws from the cached payload without a request; only an empty payload triggers a fetch.
     */
    private fun render() {
        if (data.length() == 0) return refresh()
        shell(text(R.string.app_name))
        content.addView(LinearLayout(this).apply {
            // The previous/next buttons have no text, so they carry content descriptions.
            gravity = Gravity.CENTER_VERTICAL
            // Previous and next month buttons are fixed 48 dp wide; the title between them takes
            // the remaining width and opens the picker.
            addView(button("", true) { moveMonth(-1) }.apply { contentDescription = text(R.string.previous_month) }, LinearLayout.LayoutParams(dp(48), dp(44)))
            addView(button(monthTitle(), true) { chooseMonth() }, LinearLayout.LayoutParams(0, dp(44), 1f))
            addView(button("", true) { moveMonth(1) }.apply { contentDescription = text(R.string.next_month) }, LinearLayout.LayoutParams(dp(48), dp(44)))
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(14) })
        // A tab value outside 0 to 4 leaves only the month bar.
        when (tab) { 0 -> overview(); 1 -> movements(); 2 -> accountScreen(); 3 -> planScreen(); 4 -> chatScreen() }
    }

    /**
     * Takes the year from the first four characters and the month from the last two, minus one
     * because Calendar months start at 0. Setting the day to 1 keeps the result inside that month
     * whatever today's day is.
     */
    private fun monthCalendar() = Calendar.getInstance().apply { set(Calendar.YEAR, month.take(4).toInt()); set(Calendar.MONTH, month.takeLast(2).toInt() - 1); set(Calendar.DAY_OF_MONTH, 1) }
    private fun monthTitle(): String = SimpleDateFormat("LLLL yyyy", locale).format(monthCalendar().time)
    /**
     * Calendar carries the year over, so December plus one gives January of the following year;
     * the dashboard is then reloaded for the new month.
     */
    private fun moveMonth(offset: Int) { month = SimpleDateFormat("yyyy-MM", Locale.US).format(monthCalendar().apply { add(Calendar.MONTH, offset) }.time); refresh() }
    /**
     * The picker opens on day 1 of the shown month; the chosen day is ignored and the zero-based
     * month gets plus one.
     */
    private fun chooseMonth() { monthCalendar().let { date -> DatePickerDialog(this, { _, year, value, _ -> month = String.format(Locale.US, "%04d-%02d", year, value + 1); refresh() }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), 1).show() } }

    /**
     * Draws the overview from the cached payload: net remainder, income and expenses, the monthly
     * trend chart, spending by category, tips, possible subscriptions and recent movements.
     */
    private fun overview() {
        content.addView(label(data.optJSONObject("user")?.optString("name").orEmpty(), 16, ink, true))
        // optDouble on a missing key gives NaN, which money() then formats.
        val summary = data.getJSONObject("summary")
        card().apply { background = rounded(accent); addView(label(text(R.string.monthly_remainder), 14, Color.WHITE)); addView(label(money(summary.optDouble("net")), 34, Color.WHITE, true)); addView(label(text(R.string.remainder_hint), 12, Color.WHITE)) }
        card().apply {
            addView(label("${text(R.string.income)} · ${money(summary.optDouble("income"))}", 18, accent, true))
            addView(label("${text(R.string.expenses)} · ${money(summary.optDouble("expenses"))}", 18, danger, true))
            if (canWrite()) addView(button(text(R.string.add_movement), false) { movementForm() })
        }

        val insights = data.getJSONObject("insights")
        // Each entry has a month string in the same year-dash-month form plus income and expense
        // totals.
        val monthsData = insights.optJSONArray("months").objects()
        card().apply {
            addView(label(text(R.string.expense_trend), 18, ink, true))
            addView(LinearLayout(this@MainActivity).apply {
                // The legend colors are fixed and do not follow the dark palette.
                addView(label(text(R.string.income), 12, 0xFF0C8C7D.toInt()), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(label(text(R.string.expenses), 12, 0xFF7064D8.toInt()), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            })
            // The last two characters of each month give the index into the locale's short month
            // names; for example "03" gives index 2, the third short name.
            addView(FinanceChartView(this@MainActivity, monthsData.map {
                Triple(DateFormatSymbols(locale).shortMonths[it.getString("month").takeLast(2).toInt() - 1], it.optDouble("income"), it.optDouble("expenses"))
            }, emptyList(), ink, muted).apply {
                // The chart's values are also exposed to accessibility services.
                contentDescription = monthsData.joinToString("; ") { "${it.getString("month")}: ${getString(R.string.income)} ${money(it.optDouble("income"))}, ${getString(R.string.expenses)} ${money(it.optDouble("expenses"))}" }
            }, LinearLayout.LayoutParams(MATCH_PARENT, dp(210)))
        }
        // Category totals come from the summary, not from the category list used by the forms.
        val categories = summary.optJSONArray("categories").objects()
        card().apply {
            addView(label(text(R.string.spending_categories), 18, ink, true))
            if (categories.isEmpty()) addView(label(text(R.string.no_movements), 14, muted))
            else {
                // Category name and amount pairs go to the chart's second list; the first list is
                // left empty here.
                addView(FinanceChartView(this@MainActivity, emptyList(), categories.map { it.optString("name") to it.optDouble("amount") }, ink, muted).apply {
                    contentDescription = text(R.string.spending_categories)
                }, LinearLayout.LayoutParams(MATCH_PARENT, dp(190)))
                // A blank category name is shown as uncategorized.
                for (category in categories) addView(label("${category.optString("name").ifBlank { text(R.string.uncategorized) }} · ${money(category.optDouble("amount"))}", 14))
            }
        }
        // The tips card appears only when the server sent at least one tip; each shows the
        // category and its increase.
        insights.optJSONArray("tips").objects().takeIf { it.isNotEmpty() }?.let { tips -> card().apply { addView(label(text(R.string.review_spending), 18, ink, true)); for (tip in tips) addView(label("${tip.optString("category")} · ${money(tip.optDouble("increase"))}", 14, muted)) } }
        insights.optJSONArray("subscriptions").objects().takeIf { it.isNotEmpty() }?.let { suggestions -> card().apply { addView(label(text(R.string.possible_subscriptions), 18, ink, true)); addView(label(text(R.string.review_payments_hint), 12, muted)); for (item in suggestions) addView(label("${item.optString("name")} · ${money(item.optDouble("amount"))}", 14)) } }

        card().apply {
            addView(label(text(R.string.recent_movements), 18, ink, true))
            // At most eight recent movements are listed here; the full list is on the movements
            // tab.
            data.optJSONArray("recent_transactions").objects().take(8).forEach { entry(this, it) }
            if (data.optJSONArray("recent_transactions")?.length() == 0) addView(label(text(R.string.no_movements), 14, muted))
            addView(button(text(R.string.refresh), true, ::refresh))
        }
    }

    /**
     * Amount sign picks the color, negative in danger and otherwise accent; the row's own currency
     * wins over the profile currency.
     */
    private fun entry(parent: LinearLayout, row: JSONObject) {
        parent.addView(view().apply {
            val amount = row.optDouble("amount")
            addView(label(row.optString("description").ifBlank { text(R.string.no_description) }, 15, ink, true))
            addView(label("${dateLabel(row.optString("date"))} · ${row.optString("category").ifBlank { text(R.string.uncategorized) }}", 12, muted))
            addView(label(money(amount, row.optString("currency").ifBlank { currency() }), 18, if (amount < 0) danger else accent, true))
            setPadding(0, dp(8), 0, dp(8))
            // Only rows with a positive id are editable when writing is allowed; choosing delete
            // confirms, deletes and reloads the dashboard.
            if (canWrite() && row.optInt("id") > 0) setOnClickListener { AlertDialog.Builder(this@MainActivity).setItems(arrayOf(text(R.string.edit), text(R.string.delete))) { _, selected -> if (selected == 0) movementForm(row) else confirmDelete("/transactions/${row.getInt("id")}") { refresh() } }.show() }
        })
    }

    /**
     * Search box with a paged list. offset and request are locals captured by the closures below,
     * so they reset each time this tab is rebuilt.
     */
    private fun movements() {
        val box = card()
        val search = input(box, R.string.search)
        if (canWrite()) box.addView(button(text(R.string.add_movement), false) { movementForm() })
        val list = view()
        // Load more starts hidden with an empty action; its real listener is set once load exists.
        box.addView(list); val more = button(text(R.string.load_more), true) {}; box.addView(more); more.visibility = View.GONE; var offset = 0; var request = 0
        fun load(reset: Boolean) {
            // Every load takes a new request number, and a reply whose number is no longer current
            // is ignored, so a new search overrides a pending load-more.
            val current = ++request
            // A reset clears the list and offset before the request leaves, so the first page
            // starts at zero.
            if (reset) { offset = 0; list.removeAllViews() }
            // The query is URI-encoded. offset advances by the rows received, has_more controls
            // the button, and the empty label appears only when no row has been loaded at all.
            async({ api.get("/transactions?month=$month&offset=$offset&q=${Uri.encode(search.text.toString())}") }, { payload -> if (current != request) return@async; val entries = payload.optJSONArray("transactions").objects(); entries.forEach { entry(list, it) }; offset += entries.size; more.visibility = if (payload.optBoolean("has_more")) View.VISIBLE else View.GONE; if (offset == 0) list.addView(label(text(R.string.no_movements), 14, muted)) })
        }
        box.addView(button(text(R.string.search), true) { load(true) }, 1)
        // Loads the first page as soon as the tab is drawn.
        more.setOnClickListener { load(false) }; load(true)
    }

    /**
     * The selection is clamped into range, so callers can pass an index from a search that found
     * nothing; an empty list sets no selection.
     */
    private fun spinner(parent: LinearLayout, id: Int, values: List<String>, selection: Int = 0) = Spinner(this).apply {
        parent.addView(label(text(id), 13, muted)); adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, values); if (values.isNotEmpty()) setSelection(selection.coerceIn(0, values.lastIndex)); parent.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, dp(48)))
    }
    /**
     * Not focusable, so no keyboard opens. A tap opens a picker starting at the field's current
     * date, or today if unparsable, and writes yyyy-MM-dd with the zero-based month plus one.
     */
    private fun dateInput(parent: LinearLayout, id: Int, value: String) = input(parent, id, initial = value).also { field -> field.isFocusable = false; field.isClickable = true; field.setOnClickListener { val current = runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(field.text.toString()) }.getOrNull(); val date = Calendar.getInstance().apply { current?.let { time = it } }; DatePickerDialog(this@MainActivity, { _, year, month, day -> field.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)) }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show() } }
    /**
     * The save button listener is attached after the dialog is shown; it runs save and then closes
     * the dialog. save only starts a request, so the dialog is already gone when the reply or
     * error arrives.
     */
    private fun dialog(title: Int, form: LinearLayout, save: () -> Unit) = AlertDialog.Builder(this).setTitle(title).setView(ScrollView(this).apply { addView(form) }).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.save, null).create().apply { setOnShowListener { getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { save(); dismiss() } }; show() }
    private fun form() = view(surface).apply { setPadding(dp(20), dp(10), dp(20), dp(18)) }

    /**
     * Without accounts the user is sent to the accounts tab with a toast, because a movement needs
     * an account.
     */
    private fun movementForm(existing: JSONObject? = null) {
        val available = accounts(); if (available.isEmpty()) { Toast.makeText(this, R.string.create_account_first, Toast.LENGTH_LONG).show(); tab = 2; return render() }
        // Edits preselect the movement's account. For a new movement nothing matches, -1 is
        // clamped to 0 and the first account is chosen.
        val form = form(); val account = spinner(form, R.string.account, available.map { "${it.getString("name")} · ${it.getString("currency")}" }, available.indexOfFirst { it.optInt("id") == existing?.optInt("account_id") }.coerceAtLeast(0))
        // A positive stored amount selects income; a new movement defaults to -1.0, so expense.
        val direction = spinner(form, R.string.direction, listOf(text(R.string.expense), text(R.string.income)), if ((existing?.optDouble("amount") ?: -1.0) > 0) 1 else 0)
        // The amount field shows the absolute value because the direction spinner carries the
        // sign; a new movement defaults to the first day of the shown month.
        val description = input(form, R.string.description, initial = existing?.optString("description").orEmpty()); val amount = input(form, R.string.amount, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL, existing?.optDouble("amount")?.let { abs(it).toString() }.orEmpty()); val date = dateInput(form, R.string.date, existing?.optString("date") ?: "$month-01")
        // Position 0 is uncategorized, so positions are shifted by one: a match at list index 2
        // selects spinner position 3.
        val categories = categories(); val category = spinner(form, R.string.category, listOf(text(R.string.uncategorized)) + categories.map { it.getString("name") }, categories.indexOfFirst { it.optInt("id") == existing?.optInt("category_id") }.let { if (it >= 0) it + 1 else 0 })
        dialog(if (existing == null) R.string.add_movement else R.string.edit, form) {
            // The amount is sent as text with a decimal comma turned into a dot, so a
            // European-style amount becomes 12.50.
            val body = JSONObject().put("account_id", available[account.selectedItemPosition].getInt("id")).put("direction", if (direction.selectedItemPosition == 0) "expense" else "income").put("description", description.text.toString()).put("amount", amount.text.toString().replace(',', '.')).put("date", date.text.toString())
            // Leaving out category_id keeps the movement uncategorized.
            if (category.selectedItemPosition > 0) body.put("category_id", categories[category.selectedItemPosition - 1].getInt("id"))
            // POST creates, PATCH updates by id; either way the dashboard is reloaded.
            async({ if (existing == null) api.post("/transactions", body) else api.patch("/transactions/${existing.getInt("id")}", body) }, { refresh() })
        }
    }

    /**
     * Lists accounts as name and currency. The add, import and rules actions need write
     * permission.
     */
    private fun accountScreen() { card().apply {
        addView(label(text(R.string.accounts), 20, ink, true)); accounts().forEach { addView(label("${it.getString("name")} · ${it.getString("currency")}", 16, ink, true)) }
        if (accounts().isEmpty()) addView(label(text(R.string.create_account_first), 14, muted))
        if (canWrite()) {
            // A new account sends only its name; the dashboard reload then brings it into data.
            addView(button(text(R.string.add_account), false) { val form = form(); val name = input(form, R.string.name); dialog(R.string.add_account, form) { async({ api.post("/accounts", JSONObject().put("name", name.text.toString())) }, { refresh() }) } })
            addView(button(text(R.string.import_statement), true) { chooseImportAccount() })
            addView(button(text(R.string.category_rules), true) { ruleScreen() })
        }
    } }

    /**
     * Remembers the chosen account, then opens the system document picker with request code 100
     * for PDF, CSV or plain text files.
     */
    private fun chooseImportAccount() {
        val available = accounts(); if (available.isEmpty()) return Toast.makeText(this, R.string.create_account_first, Toast.LENGTH_LONG).show()
        AlertDialog.Builder(this).setTitle(R.string.account).setItems(available.map { "${it.getString("name")} · ${it.getString("currency")}" }.toTypedArray()) { _, index -> importAccount = available[index].getInt("id"); runCatching { startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/pdf", "text/csv", "text/comma-separated-values", "text/plain")), 100) }.onFailure { Toast.makeText(this, R.string.connection_unavailable, Toast.LENGTH_LONG).show() } }.show()
    }

    /**
     * Only successful results with a content URI are handled; request 100 is a statement import
     * and 101 an export save.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, result: Intent?) {
        super.onActivityResult(requestCode, resultCode, result); val uri = result?.data?.takeIf { resultCode == RESULT_OK && it.scheme == "content" } ?: return
        // The account id is copied before the background read so a later picker run cannot change
        // it.
        if (requestCode == 100) { val account = importAccount; async({
            // Read the picked document, stopping one byte past the 10 MiB upload limit.
            val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null } ?: "statement.pdf"
            // Without a stream the read fails as a 400. A read that reaches 10485761 bytes means
            // the file is over the 10485760-byte limit and fails as a 413.
            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytesLimited(10485761) } ?: throw PersonalApiException(400); if (bytes.size > 10485760) throw PersonalApiException(413, text(R.string.file_limit))
            // A file starting with the five PDF signature bytes is sent as PDF; every other file,
            // plain text included, is treated as CSV and goes through column mapping.
            Triple(name, bytes, if (bytes.take(5).toByteArray().contentEquals("%PDF-".toByteArray(Charsets.UTF_8))) "application/pdf" else "text/csv")
        }, { (name, bytes, mime) -> if (mime == "text/csv") mappingDialog(account, name, bytes) else previewImport(account, name, bytes, mime, JSONObject()) }) }
        if (requestCode == 101) {
            // The pending bytes are taken and cleared first, so a repeated result cannot write
            // them twice.
            val bytes = pendingExport ?: return; pendingExport = null
            // A null output stream fails as a 500 and shows the error dialog instead of the saved
            // toast.
            async({ contentResolver.openOutputStream(uri)?.use { it.write(bytes) } ?: throw PersonalApiException(500) }, { Toast.makeText(this, R.string.export_saved, Toast.LENGTH_LONG).show() })
        }
    }

    /**
     * Reads chunks no larger than the remaining allowance, stopping at end of stream or once limit
     * bytes are held. With limit 10 the first read asks for at most 10 bytes even though the
     * buffer is larger.
     */
    private fun InputStream.readBytesLimited(limit: Int): ByteArray { val out = ByteArrayOutputStream(); val buffer = ByteArray(DEFAULT_BUFFER_SIZE); while (out.size() < limit) { val read = read(buffer, 0, minOf(buffer.size, limit - out.size())); if (read < 0) break; out.write(buffer, 0, read) }; return out.toByteArray() }

    private fun csvHeaders(bytes: ByteArray): List<String> {
        // Read only the header row to offer the column choices.
        val line = String(bytes, Charsets.UTF_8).removePrefix("\uFEFF").lineSequence().firstOrNull().orEmpty().take(4096)
        // The more frequent of semicolon and comma wins, with ties going to comma; for example
        // three semicolons and no commas selects semicolon.
        val delimiter = if (line.count { it == ';' } > line.count { it == ',' }) ';' else ','
        val values = mutableListOf<String>(); val current = StringBuilder(); var quoted = false
        var index = 0
        while (index < line.length) {
            when {
                // Inside quotes, a doubled quote becomes one literal quote and the second is
                // skipped.
                line[index] == '"' && quoted && index + 1 < line.length && line[index + 1] == '"' -> { current.append('"'); index++ }
                line[index] == '"' -> quoted = !quoted
                // A delimiter outside quotes ends the current field, which is stored trimmed.
                line[index] == delimiter && !quoted -> { values += current.toString().trim(); current.clear() }
                else -> current.append(line[index])
            }
            index++
        }
        // The final field has no trailing delimiter, so it is added here; blank header names are
        // dropped.
        values += current.toString().trim(); return values.filter(String::isNotBlank)
    }

    private fun mappingDialog(account: Int, name: String, bytes: ByteArray) {
        // With no usable header names the import stops with a toast.
        val headers = csvHeaders(bytes); if (headers.isEmpty()) return Toast.makeText(this, R.string.statement_unreadable, Toast.LENGTH_LONG).show(); val form = form(); form.addView(label(text(R.string.mapping_hint), 13, muted))
        // Each guess must match the whole lowercased header against the listed names, for example
        // "Date" becomes "date" and matches; without a match the first column is preselected.
        val date = spinner(form, R.string.date, headers, headers.indexOfFirst { it.lowercase() matches Regex("date|data|datum|txn_date") }.coerceAtLeast(0))
        val amount = spinner(form, R.string.amount, headers, headers.indexOfFirst { it.lowercase() matches Regex("amount|montant|valor|betrag|importe|importo") }.coerceAtLeast(0))
        // The description column is optional: position 0 is none and the others are shifted by
        // one.
        val description = spinner(form, R.string.description, listOf(text(R.string.none)) + headers, headers.indexOfFirst { it.lowercase() matches Regex("description|descrição|descricao|descripción|descrizione|beschreibung") }.let { if (it >= 0) it + 1 else 0 })
        // The mapping sends header names, not column positions.
        dialog(R.string.csv_columns, form) { val mapping = JSONObject().put("date", headers[date.selectedItemPosition]).put("amount", headers[amount.selectedItemPosition]); if (description.selectedItemPosition > 0) mapping.put("description", headers[description.selectedItemPosition - 1]); previewImport(account, name, bytes, "text/csv", mapping) }
    }

    /**
     * Uploads the statement once with the final flag false and shows the count, the skipped
     * duplicates and the returned movements; confirming uploads the same bytes again with true and
     * reports the imported count.
     */
    private fun previewImport(account: Int, name: String, bytes: ByteArray, mime: String, mapping: JSONObject) {
        async({ api.importStatement(account, bytes, name, mime, mapping, false) }, { preview ->
            val form = form(); form.addView(label(getString(R.string.import_count, preview.optInt("count")), 18, ink, true)); form.addView(label(getString(R.string.duplicate_count, preview.optInt("skipped_duplicates")), 13, muted))
            preview.optJSONArray("movements").objects().forEach { entry(form, it) }
            AlertDialog.Builder(this).setTitle(R.string.review_import).setView(ScrollView(this).apply { addView(form) }).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm_import) { _, _ -> async({ api.importStatement(account, bytes, name, mime, mapping, true) }, { done -> Toast.makeText(this, getString(R.string.import_count, done.optInt("imported")), Toast.LENGTH_LONG).show(); refresh() }) }.show()
        })
    }

    /**
     * Plan tab: Plus or Free features, links to upgrade and subscription pages, and the Plus-only
     * budget, recurring and export tools.
     */
    private fun planScreen() { card().apply {
        addView(label(if (plus()) "Personal Finance Plus" else "Personal Finance Free", 23, ink, true)); addView(label(text(if (plus()) R.string.plus_features else R.string.free_features), 15, muted))
        // Upgrades and billing management open in the browser.
        if (!plus()) addView(button(text(R.string.explore_plus), false) { openBrowser(data.optString("upgrade_url", "/billing/upgrade/personal_finance_plus")) })
        // The server may supply these URLs; openBrowser still refuses any that leave the API
        // origin.
        addView(button(text(R.string.subscription_settings), true) { openBrowser(data.optString("subscription_url", "/billing/subscription")) })
        if (plus()) {
            addView(button(text(R.string.monthly_budgets), true) { budgetScreen() })
            addView(button(text(R.string.recurring_expenses), true) { recurringScreen() })
            // Fetches the month's CSV first, then asks where to save it with request code 101;
            // onActivityResult writes the stashed bytes.
            addView(button(text(R.string.export_csv), true) { async({ api.export(month) }, { bytes -> pendingExport = bytes; runCatching { this@MainActivity.startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("text/csv").putExtra(Intent.EXTRA_TITLE, "personal-finance-$month.csv"), 101) }.onFailure { pendingExport = null; Toast.makeText(this@MainActivity, R.string.connection_unavailable, Toast.LENGTH_LONG).show() } }) })
        }
    } }

    private fun chatScreen() { card().apply {
        addView(label("${text(R.string.ai_chat)} · Gemini", 22, ink, true)); val quota = data.optJSONObject("ai_quota")
        // A missing quota reads as 0 remaining of 0.
        val quotaLabel = label(getString(R.string.ai_remaining, quota?.optInt("remaining") ?: 0, quota?.optInt("limit") ?: 0), 13, muted)
        addView(quotaLabel); // The UTC reset time is shown in the device locale and time zone.
        // The pattern needs a literal Z suffix; any other format, or a missing value, is shown as
        // the raw string.
        val resetAt = quota?.optString("reset_at").orEmpty(); val reset = runCatching { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(resetAt)?.let { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale).format(it) } }.getOrNull() ?: resetAt
        addView(label(text(R.string.next_reset) + reset, 12, muted))
        addView(label(text(R.string.ai_attempts_hint), 12, muted))
        // The field is made multi-line and taller after input() created it single-line.
        val question = input(this, R.string.your_question, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE).apply { isSingleLine = false; minLines = 3; layoutParams.height = dp(110) }
        val share = CheckBox(this@MainActivity).apply { text = getString(R.string.share_summary); setTextColor(ink) }; addView(share)
        addView(label(text(R.string.ai_privacy), 12, muted))
        // Selectable so the answer can be copied; it starts with the last stored answer.
        val response = label(answer, 16).apply { setTextIsSelectable(true) }
        // Created with an empty action because the real listener needs to refer to the button
        // itself.
        val send = button(text(R.string.send_question), false) {}
        // Sending stays disabled until the current request completes.
        send.setOnClickListener { send.isEnabled = false; async({ api.post("/chat?month=$month", JSONObject().put("question", question.text.toString()).put("share_summary", share.isChecked)) }, { payload -> answer = payload.getString("answer"); response.text = answer; send.isEnabled = true; val updated = payload.getJSONObject("quota"); data.put("ai_quota", updated); quotaLabel.text = getString(R.string.ai_remaining, updated.getInt("remaining"), updated.getInt("limit")) }, { error -> send.isEnabled = true; response.text = message(error); (error as? PersonalApiException)?.quota?.let { data.put("ai_quota", it); quotaLabel.text = getString(R.string.ai_remaining, it.getInt("remaining"), it.getInt("limit")) } }) }
        // The answer view sits below the send button.
        addView(send); addView(response)
    } }

    /**
     * Sub-screens rebuild the shell without changing tab, so their back button returns to the plan
     * tab from the cached data; the returned card holds the screen's items.
     */
    private fun plusShell(title: Int): LinearLayout { shell(text(title)); content.addView(button(text(R.string.back), true) { render() }); return card() }

    /**
     * New budgets default to the whole shown month, from day 1 to the month's last day via
     * getActualMaximum; saving reloads this screen.
     */
    private fun budgetScreen() { val box = plusShell(R.string.monthly_budgets); if (canWrite()) box.addView(button(text(R.string.add_budget), false) { val form = form(); val name = input(form, R.string.name); val amount = input(form, R.string.amount, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL); val start = dateInput(form, R.string.start_date, "$month-01"); val calendar = monthCalendar().apply { set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH)) }; val end = dateInput(form, R.string.end_date, SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.time)); dialog(R.string.add_budget, form) { async({ api.post("/budgets", JSONObject().put("name", name.text.toString()).put("amount", amount.text.toString().replace(',', '.')).put("start", start.text.toString()).put("end", end.text.toString())) }, { budgetScreen() }) } })
        // The bar shows spent over amount as a percentage clamped to 0..100, so 75 spent on a 50
        // budget shows 100. An empty list shows the empty label and stops.
        async({ api.get("/budgets?month=$month") }, { payload -> payload.optJSONArray("budgets").objects().ifEmpty { box.addView(label(text(R.string.empty_budgets), 14, muted)); return@async }.forEach { budget -> card(box).apply { addView(label(budget.getString("name"), 17, ink, true)); addView(label("${money(budget.optDouble("spent"))} / ${money(budget.optDouble("amount"))}", 15)); addView(ProgressBar(this@MainActivity, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100; progress = (budget.optDouble("spent") / budget.optDouble("amount") * 100).toInt().coerceIn(0, 100); contentDescription = text(R.string.monthly_budgets) }, LinearLayout.LayoutParams(MATCH_PARENT, dp(8))); if (canWrite()) addView(button(text(R.string.delete), true) { confirmDelete("/budgets/${budget.getInt("id")}") { budgetScreen() } }) } } }) }

    /**
     * Generating due items is confirmed first and then reloads the dashboard, since new movements
     * may appear.
     */
    private fun recurringScreen() { val box = plusShell(R.string.recurring_expenses); if (canWrite()) { box.addView(button(text(R.string.add_recurring), false) { recurringForm() }); box.addView(button(text(R.string.generate_due), true) { AlertDialog.Builder(this).setMessage(R.string.generate_due_hint).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm) { _, _ -> async({ api.post("/recurring/generate") }, { refresh() }) }.show() }) }
        // An unknown frequency is shown as monthly. Amounts get a plus sign unless the direction
        // is outflow, and each item's own currency is used.
        async({ api.get("/recurring") }, { payload -> payload.optJSONArray("recurring").objects().ifEmpty { box.addView(label(text(R.string.empty_recurring), 14, muted)); return@async }.forEach { item -> card(box).apply { val interval = when (item.optString("frequency")) { "daily" -> text(R.string.daily); "weekly" -> text(R.string.weekly); "yearly" -> text(R.string.yearly); else -> text(R.string.monthly) }; addView(label(item.getString("name"), 17, ink, true)); addView(label("${if (item.optString("direction") == "outflow") "" else "+"}${money(item.optDouble("amount"), item.optString("currency"))} · $interval", 14, muted)); addView(label(dateLabel(item.getString("next_date")), 13, muted)); if (canWrite()) addView(button(text(R.string.delete), true) { confirmDelete("/recurring/${item.getInt("id")}") { recurringScreen() } }) } } }) }

    /**
     * frequencies is parallel to the spinner labels, so the selected position maps to the value
     * sent; monthly at position 2 is the default and the next date defaults to today.
     */
    private fun recurringForm() {
        val available = accounts(); if (available.isEmpty()) return Toast.makeText(this, R.string.create_account_first, Toast.LENGTH_LONG).show(); val form = form()
        val name = input(form, R.string.name); val amount = input(form, R.string.amount, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL); val account = spinner(form, R.string.account, available.map { "${it.getString("name")} · ${it.getString("currency")}" })
        val direction = spinner(form, R.string.direction, listOf(text(R.string.expense), text(R.string.income))); val frequencies = listOf("daily", "weekly", "monthly", "yearly")
        val frequency = spinner(form, R.string.frequency, listOf(text(R.string.daily), text(R.string.weekly), text(R.string.monthly), text(R.string.yearly)), 2)
        val next = dateInput(form, R.string.next_date, SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().time))
        dialog(R.string.add_recurring, form) { async({ api.post("/recurring", JSONObject().put("name", name.text.toString()).put("amount", amount.text.toString().replace(',', '.')).put("account_id", available[account.selectedItemPosition].getInt("id")).put("direction", if (direction.selectedItemPosition == 0) "expense" else "income").put("frequency", frequencies[frequency.selectedItemPosition]).put("next_date", next.text.toString())) }, { recurringScreen() }) }
    }

    /**
     * With no categories the add click returns before any dialog is shown.
     */
    private fun ruleScreen() { val box = plusShell(R.string.category_rules); box.addView(button(text(R.string.add_rule), false) { val form = form(); val keywords = input(form, R.string.keywords); val list = categories(); if (list.isEmpty()) return@button; val category = spinner(form, R.string.category, list.map { it.getString("name") }); dialog(R.string.add_rule, form) { async({ api.post("/rules", JSONObject().put("keywords", keywords.text.toString()).put("category_id", list[category.selectedItemPosition].getInt("id"))) }, { ruleScreen() }) } })
        // Each rule shows its category and keywords with a delete button that reloads this screen.
        async({ api.get("/rules") }, { payload -> payload.optJSONArray("rules").objects().forEach { rule -> card(box).apply { addView(label(rule.getString("category"), 16, ink, true)); addView(label(rule.getString("keywords"), 13, muted)); addView(button(text(R.string.delete), true) { confirmDelete("/rules/${rule.getInt("id")}") { ruleScreen() } }) } } }) }

    /**
     * Confirms, sends DELETE to the given path and runs after only on success.
     */
    private fun confirmDelete(path: String, after: () -> Unit) = AlertDialog.Builder(this).setMessage(R.string.delete_confirmation).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.delete) { _, _ -> async({ api.delete(path) }, { after() }) }.show()
    /**
     * Language uses the cached list or fetches /config first. Sign-out clears the session, cached
     * data, the last answer and the tab before showing sign-in.
     */
    private fun settings() = AlertDialog.Builder(this).setItems(arrayOf(text(R.string.language), text(R.string.refresh), text(R.string.sign_out))) { _, item -> when (item) { 0 -> if (languages.isNotEmpty()) chooseLanguage(languages) else async({ api.get("/config", false) }, { payload -> languages = payload.getJSONArray("supported_languages").let { value -> List(value.length(), value::getString) }; chooseLanguage(languages) }); 1 -> refresh(); 2 -> { session.clear(); data = JSONObject(); answer = ""; tab = 0; login() } } }.show()
    /**
     * Tags are shown as language names in the current UI locale. The choice is stored and
     * recreate() rebuilds the activity, so attachBaseContext applies it.
     */
    private fun chooseLanguage(values: List<String>) = AlertDialog.Builder(this).setTitle(R.string.language).setItems(values.map { Locale.forLanguageTag(it).getDisplayLanguage(locale) }.toTypedArray()) { _, selected -> getSharedPreferences("personal_finance_preferences", MODE_PRIVATE).edit().putString("language", values[selected]).apply(); recreate() }.show()
}
