/*
 * Drives MainActivity under Robolectric against a MockWebServer that listens on the port of
 * BuildConfig.API_BASE_URL, and checks both what the screen shows and which requests reach the
 * server. Canned answers are keyed by method and path with the API root removed; any call without
 * one gets status 200 and {"ok":true}. Each test launches the activity, optionally with a saved
 * token, then acts through click, type, choose, pickDate and pick, most of which settle the main
 * looper afterwards. sent() drains the recorded requests, so tests often call it once just to
 * discard the launch's own requests before the step they check.
 */
package fr.zentelin.personalfinance

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Removed from recorded paths so that answer keys and asserted lines stay short, such as "GET
 * /dashboard".
 */
private const val ROOT = "/api/mobile/personal-finance"
/**
 * Default dashboard: one writable EUR account with id 7, one category with id 3, one recent
 * expense with id 11 and an AI quota of 4 of 5; the add, edit, rule and recurring tests expect
 * these ids in the bodies they check.
 */
private const val DASHBOARD = """{"user":{"name":"Ann"},"profile":{"currency":"EUR"},"plan":{"plus":false},"can_write":true,
"accounts":[{"id":7,"name":"Bank","currency":"EUR"}],"categories":[{"id":3,"name":"Food"}],
"summary":{"net":1500.5,"income":2000,"expenses":499.5,"categories":[{"name":"Food","amount":120}]},
"insights":{"months":[{"month":"2026-11","income":1900,"expenses":400}],"tips":[{"category":"Food","increase":30}],"subscriptions":[{"name":"Music","amount":9.99}]},
"recent_transactions":[{"id":11,"account_id":7,"category_id":3,"category":"Food","description":"Bakery","date":"2026-12-03","amount":-4.2,"currency":"EUR"}],
"ai_quota":{"remaining":4,"limit":5,"reset_at":"2026-12-17T00:00:00Z"}}"""

/** Each job of the app through MainActivity, against a server that answers as ../shared/api.md says. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A new server for each test instance, started in serve and shut down in stop.
     */
    private val server = MockWebServer()
    /**
     * Keys carry no query string because the dispatcher matches on the encoded path, so one "GET
     * /dashboard" answer serves every month.
     */
    private val answers = mutableMapOf<String, Pair<Int, String>>()
    /**
     * Computed once when the test instance is built; the app is expected to ask for this month
     * first.
     */
    private val month = SimpleDateFormat("yyyy-MM", Locale.US).format(Calendar.getInstance().time)
    /**
     * Replaced by each launch and by the Google callback, so it always points at the activity the
     * test last started.
     */
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter, not a stored value, so after the controller changes it returns the new activity.
     */
    private val app get() = controller.get()

    /**
     * Registers the answers every launch needs; a test can override one later by calling answer
     * again, because the map is read only when a request arrives.
     */
    @Before
    fun serve() {
        answer("GET /config", """{"supported_languages":["en","fr"],"google_login_available":true}""")
        answer("GET /dashboard", DASHBOARD)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // A call with no registered answer gets 200 with {"ok":true}, so posts and deletes
                // succeed without setup.
                val (status, body) = answers["${request.method} ${request.requestUrl!!.encodedPath.removePrefix(ROOT)}"] ?: (200 to """{"ok":true}""")
                return MockResponse().setResponseCode(status).setBody(body)
            }
        }
        // Only the port is taken from the base URL; the server must be running before launch,
        // since the app calls /config or /dashboard at start.
        server.start(Uri.parse(BuildConfig.API_BASE_URL).port)
    }

    @After
    fun stop() = server.shutdown()

    /**
     * A body starting with "{" is parsed and gets "ok" when it lacks one: true below 300, so a 401
     * answer gets "ok":false. Any other body, such as "<html>" or CSV text, is stored unchanged.
     */
    private fun answer(call: String, body: String = "{}", status: Int = 200) {
        answers[call] = status to if (body.startsWith("{")) JSONObject(body).apply { if (!has("ok")) put("ok", status < 300) }.toString() else body
    }
    /**
     * Saving a token through SecureSession before the activity is built makes it start signed in;
     * signedIn = false clears nothing, so it depends on the app's preferences being empty at the
     * start of each test.
     */
    private fun launch(signedIn: Boolean = true): MainActivity {
        if (signedIn) SecureSession(RuntimeEnvironment.getApplication()).save(JSONObject().put("token", "t1"))
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle(app)
        return app
    }
    private fun str(id: Int, vararg values: Any) = app.getString(id, *values)
    /**
     * Showing dialogs come newest first and the activity window last, so every lookup prefers the
     * topmost dialog.
     */
    private fun roots() = ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed().map { it.window!!.decorView } + app.window.decorView
    private fun shown() = roots().flatMap(::texts)
    private fun click(label: String) {
        // Matches a shown, clickable view by its text or content description, taking the first
        // match in roots order; it throws when nothing matches.
        roots().flatMap(::views).first { it.isShown && it.isClickable && ((it as? TextView)?.text?.toString() == label || it.contentDescription == label) }.performClick()
        settle(app)
    }
    /**
     * Finds the field by its hint text; it does not settle, since typing starts no background
     * work.
     */
    private fun type(hint: Int, value: String) = (roots().flatMap(::views).first { it is EditText && it.hint == str(hint) } as EditText).setText(value)
    private fun spinners() = roots().flatMap(::views).filterIsInstance<Spinner>()
    /**
     * Clicks an item of the latest alert dialog by index, then settles.
     */
    private fun choose(item: Int) { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item); settle(app) }
    /**
     * The month is zero-based as in Calendar, so 0 is January and 11 is December.
     */
    private fun pickDate(year: Int, month: Int, day: Int) {
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(year, month, day) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(app)
    }
    /**
     * takeRequest with a zero timeout returns null once the queue is empty, which ends the
     * sequence; each call therefore returns only requests recorded since the previous one.
     */
    private fun sent() = generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.toList()
    /**
     * Unlike the dispatcher key, this keeps the query string, so assertions can check month,
     * offset and q.
     */
    private val RecordedRequest.line get() = "$method ${path!!.removePrefix(ROOT)}"
    /**
     * Reads the body of the first request with that line; readUtf8 consumes the buffer, so a body
     * can be read only once.
     */
    private fun List<RecordedRequest>.json(line: String) = JSONObject(first { it.line == line }.body.readUtf8())
    /**
     * Month that lies offset months from the current one, as yyyy-MM: offset -1 in January gives
     * December of the year before.
     */
    private fun nextMonth(offset: Int) = SimpleDateFormat("yyyy-MM", Locale.US).format(Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, offset) }.time)
    /**
     * Stands in for the document picker: takes the intent the app started for a result, registers
     * the bytes under a content URI and hands that URI back with RESULT_OK.
     */
    private fun pick(bytes: ByteArray) {
        val request = shadowOf(app).nextStartedActivityForResult.intent
        val uri = Uri.parse("content://documents/statement")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        shadowOf(app).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        settle(app)
    }

    @Test
    fun startOpensSignInWithoutSessionAndTheOverviewWithOne() {
        launch(signedIn = false)
        assertTrue(shown().containsAll(listOf(str(R.string.native_intro), str(R.string.sign_in), str(R.string.continue_google))))
        assertTrue(roots().flatMap(::views).first { (it as? TextView)?.text?.toString() == str(R.string.continue_google) }.isEnabled)
        assertEquals(listOf("GET /config"), sent().map { it.line })
        launch()
        assertTrue("Ann" in shown())
        assertEquals("GET /dashboard?month=$month", sent().single().line)
    }

    @Test
    fun emailSignInNeedsConsentKeepsTheTokenAndShowsRefusals() {
        launch(signedIn = false); sent()
        type(R.string.email, " ann@example.org "); type(R.string.password, "secret")
        click(str(R.string.sign_in))
        assertEquals(2, shown().count { it == str(R.string.legal_consent) })
        assertTrue(sent().isEmpty())
        click(str(R.string.legal_consent))
        answer("POST /login", """{"message":"Wrong password"}""", 401)
        click(str(R.string.sign_in))
        assertTrue("Wrong password" in shown())
        answer("POST /login", """{"token":"tok","needs_activation":false}""")
        click(str(R.string.sign_in))
        val requests = sent()
        assertEquals("""{"email":"ann@example.org","password":"secret","legal_consent":true}""", requests.json("POST /login").toString())
        // The request made after sign-in must carry the new token as a Bearer header.
        assertEquals("Bearer tok", requests.last().getHeader("Authorization"))
        assertTrue("Ann" in shown())
    }

    @Test
    fun createAccountPostsTheFormThenAsksToCheckTheEmail() {
        launch(signedIn = false)
        click(str(R.string.create_account))
        type(R.string.profile_name, "Ann"); type(R.string.email, "ann@example.org"); type(R.string.password, "secret12"); type(R.string.confirm_password, "secret12")
        click(str(R.string.legal_consent)); click(str(R.string.create_account))
        val body = sent().json("POST /register")
        assertEquals(listOf("Ann", "secret12", true), listOf(body["name"], body["password_confirm"], body["legal_consent"]))
        assertTrue(shown().containsAll(listOf(str(R.string.check_email), str(R.string.sign_in))))
    }

    @Test
    fun googleSignInExchangesTheTicketOnlyForTheKeptState() {
        launch(signedIn = false)
        // Gives consent, starts Google sign-in and returns the URI the app opened in the browser.
        fun start(): Uri { click(str(R.string.legal_consent)); click(str(R.string.continue_google)); return shadowOf(app).nextStartedActivity.data!! }
        fun callback(state: String) = Intent(Intent.ACTION_VIEW, Uri.parse("audelapersonalfinance://oauth-callback?status=success&client_state=$state&ticket=T1"))
        // newIntent delivers the callback to the running activity.
        start(); controller.newIntent(callback("other")); settle(app)
        assertTrue(str(R.string.google_failed) in shown())
        assertTrue(sent().none { it.line.startsWith("POST /google") })
        val link = start()
        assertEquals(BuildConfig.API_BASE_URL + "/app/login/google/start", link.toString().substringBefore('?'))
        answer("POST /google/exchange", """{"token":"g","needs_activation":true}""")
        // The callback starts a new activity, as when the app was closed while the browser was open.
        controller = Robolectric.buildActivity(MainActivity::class.java, callback(link.getQueryParameter("client_state")!!)).setup(); settle(app)
        val exchange = sent().json("POST /google/exchange")
        // The verifier posted in the exchange must hash to the challenge of the start link:
        // SHA-256 and then URL-safe Base64 without padding or wrapping, as
        // SecureSession.beginGoogle builds it.
        val digest = MessageDigest.getInstance("SHA-256").digest(exchange.getString("verifier").toByteArray())
        assertEquals(link.getQueryParameter("client_challenge"), Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
        assertEquals("T1", exchange["ticket"])
        // needs_activation true shows the activation screen; after a recreate the token "g" stays
        // and the overview shows with no second exchange, so the kept callback is not replayed.
        assertTrue(str(R.string.activate_free) in shown())
        controller.recreate(); settle(app)
        assertEquals("g", SecureSession(app).token())
        assertTrue(str(R.string.recent_movements) in shown())
        assertTrue(sent().none { it.line.startsWith("POST /google") })
    }

    @Test
    fun activationStartsTheFreePlanThenOpensTheOverview() {
        answer("GET /dashboard", """{"code":"personal_plan_required"}""", 403)
        launch()
        assertTrue(str(R.string.activate_free) in shown())
        answer("GET /dashboard", DASHBOARD)
        click(str(R.string.start_free))
        assertEquals(listOf("GET /dashboard?month=$month", "POST /activate", "GET /dashboard?month=$month"), sent().map { it.line })
        assertTrue("Ann" in shown())
    }

    @Test
    fun overviewShowsTheMonthAsTheDashboardGaveIt() {
        launch()
        // Amounts are formatted in euros with two decimals for the US locale; insight tips show
        // category and increase, and subscriptions show name and amount.
        assertTrue(shown().containsAll(listOf("€1,500.50", "Income · €2,000.00", "Expenses · €499.50", "Food · €120.00", "Food · €30.00", "Music · €9.99", "Bakery", "Dec 3, 2026 · Food", "-€4.20")))
    }

    @Test
    fun monthsMoveAndShowTheirName() {
        launch(); sent()
        val now = Calendar.getInstance()
        assertTrue("${now.getDisplayName(Calendar.MONTH, Calendar.LONG_STANDALONE, Locale.US)} ${now.get(Calendar.YEAR)}" in shown())
        click(str(R.string.next_month)); click(str(R.string.previous_month)); click(str(R.string.previous_month))
        assertEquals(listOf(1, 0, -1).map { "GET /dashboard?month=${nextMonth(it)}" }, sent().map { it.line })
        click(SimpleDateFormat("LLLL yyyy", Locale.US).format(Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, -1) }.time)); pickDate(2025, 0, 1)
        assertEquals("GET /dashboard?month=2025-01", sent().single().line)
    }

    @Test
    fun movementsListSearchAndLoadMore() {
        launch(); sent()
        answer("GET /transactions", """{"transactions":[{"id":12,"description":"Coffee","date":"2026-12-04","amount":-3}],"has_more":true}""")
        click(str(R.string.movements))
        assertTrue("Coffee" in shown())
        click(str(R.string.load_more))
        type(R.string.search, "coffee bar"); click(str(R.string.search))
        assertEquals(listOf("offset=0&q=", "offset=1&q=", "offset=0&q=coffee%20bar").map { "GET /transactions?month=$month&$it" }, sent().map { it.line })
    }

    @Test
    fun aMovementIsAddedEditedAndDeleted() {
        launch(); sent()
        click(str(R.string.add_movement))
        type(R.string.description, "Lunch"); type(R.string.amount, "12,5")
        click("$month-01"); pickDate(2026, 11, 24); click(str(R.string.save))
        assertEquals("""{"account_id":7,"direction":"expense","description":"Lunch","amount":"12.5","date":"2026-12-24"}""", sent().json("POST /transactions").toString())
        // Clicks the row that holds the "Bakery" text; its first action item edits and its second
        // deletes.
        fun entry() = (roots().flatMap(::views).first { (it as? TextView)?.text?.toString() == "Bakery" }.parent as View).performClick()
        entry(); choose(0)
        spinners()[1].setSelection(1)
        click(str(R.string.save))
        assertEquals("""{"account_id":7,"direction":"income","description":"Bakery","amount":"4.2","date":"2026-12-03","category_id":3}""", sent().json("PATCH /transactions/11").toString())
        entry(); choose(1); click(str(R.string.delete))
        assertEquals(listOf("DELETE /transactions/11", "GET /dashboard?month=$month"), sent().map { it.line })
    }

    @Test
    fun accountsAreListedAndAdded() {
        launch(); sent()
        click(str(R.string.accounts))
        assertTrue("Bank · EUR" in shown())
        click(str(R.string.add_account)); type(R.string.name, "Savings"); click(str(R.string.save))
        assertEquals("Savings", sent().json("POST /accounts")["name"])
    }

    @Test
    fun importPreviewsAndConfirmsCsvAndPdfAndRefusesLargeFiles() {
        launch(); click(str(R.string.accounts)); sent()
        answer("POST /import", """{"count":2,"skipped_duplicates":1,"movements":[{"description":"Rent","date":"2026-12-01","amount":-700}],"imported":2}""")
        click(str(R.string.import_statement)); choose(0)
        pick("\uFEFF\"Date\";Description;Amount\n2026-12-01;Rent;-700\n".toByteArray())
        assertEquals(listOf("Date", "Amount", "Description"), spinners().map { it.selectedItem })
        click(str(R.string.save))
        assertTrue(shown().containsAll(listOf(str(R.string.import_count, 2), str(R.string.duplicate_count, 1), "Rent")))
        click(str(R.string.confirm_import))
        assertEquals(str(R.string.import_count, 2), ShadowToast.getTextOfLatestToast())
        val csv = sent().filter { it.line == "POST /import" }.map { it.body.readUtf8() }
        assertTrue(csv[0].contains("""{"date":"Date","amount":"Amount","description":"Description"}""") && csv[0].contains("Content-Type: text/csv"))
        assertTrue(csv[0].contains("name=\"confirm\"\r\nContent-Length: 5\r\n\r\nfalse") && csv[1].contains("Content-Length: 4\r\n\r\ntrue"))
        click(str(R.string.import_statement)); choose(0)
        pick("%PDF-1.4 statement".toByteArray())
        val pdf = sent().single().body.readUtf8()
        assertTrue(pdf.contains("Content-Type: application/pdf") && pdf.contains("Content-Length: 2\r\n\r\n{}"))
        ShadowDialog.getLatestDialog().dismiss()
        click(str(R.string.import_statement)); choose(0)
        pick(ByteArray(10485761))
        assertTrue(str(R.string.file_limit) in shown())
        assertTrue(sent().isEmpty())
    }

    @Test
    fun categoryRulesAreListedAddedAndDeleted() {
        launch(); click(str(R.string.accounts))
        answer("GET /rules", """{"rules":[{"id":5,"category":"Food","keywords":"bakery, market"}]}""")
        click(str(R.string.category_rules))
        assertTrue(shown().containsAll(listOf("Food", "bakery, market")))
        sent()
        click(str(R.string.add_rule)); type(R.string.keywords, "cafe"); click(str(R.string.save))
        assertEquals("""{"keywords":"cafe","category_id":3}""", sent().json("POST /rules").toString())
        click(str(R.string.delete)); click(str(R.string.delete))
        assertEquals(listOf("DELETE /rules/5", "GET /rules"), sent().map { it.line })
    }

    @Test
    fun theFreePlanOpensOnlyTheServicesOwnPages() {
        answer("GET /dashboard", JSONObject(DASHBOARD).put("subscription_url", "https://elsewhere.example/billing").toString())
        launch(); click(str(R.string.plan))
        assertTrue("Personal Finance Free" in shown())
        click(str(R.string.explore_plus))
        assertEquals(BuildConfig.API_BASE_URL + "/billing/upgrade/personal_finance_plus", shadowOf(app).nextStartedActivity.dataString)
        click(str(R.string.subscription_settings))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /**
     * Marks the plan as Plus, launches, opens the plan screen and drains its requests.
     */
    private fun plus(): MainActivity {
        answer("GET /dashboard", JSONObject(DASHBOARD).put("plan", JSONObject().put("plus", true)).toString())
        return launch().also { click(str(R.string.plan)); sent() }
    }

    @Test
    fun budgetsAreListedAddedAndDeleted() {
        plus()
        answer("GET /budgets", """{"budgets":[{"id":4,"name":"Groceries","amount":200,"spent":50}]}""")
        click(str(R.string.monthly_budgets))
        assertTrue(shown().containsAll(listOf("Groceries", "€50.00 / €200.00")))
        assertEquals(25, roots().flatMap(::views).filterIsInstance<ProgressBar>().single { !it.isIndeterminate }.progress)
        click(str(R.string.add_budget)); type(R.string.name, "Fun"); type(R.string.amount, "80,5"); click(str(R.string.save))
        val last = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH)
        assertEquals("""{"name":"Fun","amount":"80.5","start":"$month-01","end":"$month-$last"}""", sent().json("POST /budgets").toString())
        click(str(R.string.delete)); click(str(R.string.delete))
        assertEquals(listOf("DELETE /budgets/4", "GET /budgets?month=$month"), sent().map { it.line })
    }

    @Test
    fun recurringExpensesAreListedAddedGeneratedAndDeleted() {
        plus()
        answer("GET /recurring", """{"recurring":[{"id":9,"name":"Rent","amount":700,"currency":"EUR","direction":"expense","frequency":"weekly","next_date":"2027-01-01"}]}""")
        click(str(R.string.recurring_expenses))
        assertTrue(shown().containsAll(listOf("Rent", "Jan 1, 2027")) && shown().any { it.endsWith("€700.00 · Weekly") })
        click(str(R.string.add_recurring)); type(R.string.name, "Gym"); type(R.string.amount, "30")
        spinners()[2].setSelection(3); click(str(R.string.save))
        val body = sent().json("POST /recurring")
        assertEquals(listOf("Gym", "30", 7, "expense", "yearly"), listOf("name", "amount", "account_id", "direction", "frequency").map(body::get))
        click(str(R.string.generate_due)); click(str(R.string.confirm))
        click(str(R.string.recurring_expenses)); sent()
        click(str(R.string.delete)); click(str(R.string.delete))
        assertEquals(listOf("DELETE /recurring/9", "GET /recurring"), sent().map { it.line })
    }

    @Test
    fun exportSavesTheMonthsCsvInTheChosenDocument() {
        plus()
        answer("GET /export", "date,amount\n2026-12-03,-4.20\n")
        click(str(R.string.export_csv))
        assertEquals("GET /export?month=$month", sent().single().line)
        val request = shadowOf(app).nextStartedActivityForResult.intent
        val uri = Uri.parse("content://documents/export"); val saved = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(uri, saved)
        shadowOf(app).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri)); settle(app)
        assertEquals("date,amount\n2026-12-03,-4.20\n", saved.toString())
        assertEquals(str(R.string.export_saved), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun chatShowsTheAnswerOrTheRefusalWithTheQuota() {
        launch(); click(str(R.string.ai_chat)); sent()
        assertTrue(str(R.string.ai_remaining, 4, 5) in shown())
        type(R.string.your_question, "Where did my money go?"); click(str(R.string.share_summary))
        answer("POST /chat", """{"answer":"Mostly on food.","quota":{"remaining":3,"limit":5}}""")
        click(str(R.string.send_question))
        assertEquals("""{"question":"Where did my money go?","share_summary":true}""", sent().json("POST /chat?month=$month").toString())
        assertTrue(shown().containsAll(listOf("Mostly on food.", str(R.string.ai_remaining, 3, 5))))
        answer("POST /chat", """{"message":"No questions left today.","code":"ai_quota_exceeded","quota":{"remaining":0,"limit":5}}""", 429)
        click(str(R.string.send_question))
        assertTrue(shown().containsAll(listOf("No questions left today.", str(R.string.ai_remaining, 0, 5))))
    }

    @Test
    fun settingsChooseTheLanguageRefreshAndSignOut() {
        launch(); sent()
        click(str(R.string.settings)); choose(0); choose(1)
        assertEquals(listOf("GET /config", "GET /dashboard?month=$month"), sent().map { it.line })
        assertEquals("fr", app.resources.configuration.locales[0].language)
        click(str(R.string.settings)); choose(1)
        assertEquals("GET /dashboard?month=$month", sent().single().line)
        click(str(R.string.settings)); choose(2)
        assertNull(SecureSession(app).token())
        assertTrue(str(R.string.sign_in) in shown())
        // Restores the US default locale after the language change, so later tests in the same
        // process still format in English.
        Locale.setDefault(Locale.US)
    }

    @Test
    fun anExpiredSessionReturnsToSignIn() {
        answer("GET /dashboard", "{}", 401)
        launch()
        assertNull(SecureSession(app).token())
        assertTrue(shown().containsAll(listOf(str(R.string.session_expired), str(R.string.sign_in))))
    }

    @Test
    fun backPaypalReturnAndRecreationKeepTheNavigation() {
        launch(); click(str(R.string.movements))
        app.onBackPressed()
        assertTrue(str(R.string.recent_movements) in shown())
        sent()
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("audelapersonalfinance://paypal-return?status=done"))); settle(app)
        click(str(R.string.next_month)); click(str(R.string.accounts))
        controller.recreate(); settle(app)
        assertTrue("Bank · EUR" in shown())
        assertEquals(listOf(0, 1, 1).map { "GET /dashboard?month=${nextMonth(it)}" }, sent().map { it.line })
    }

    @Test
    fun personalApiRefusesBadAnswersAndMessageWordsThem() {
        val activity = launch(); sent()
        val api = PersonalApi(SecureSession(activity)) { "en" }
        // The cast throws if the call succeeds or fails with another exception type.
        fun failure(body: String, status: Int = 200) = runCatching { answer("GET /probe", body, status); api.get("/probe") }.exceptionOrNull() as PersonalApiException
        // message is private, so it is reached by reflection.
        val message = MainActivity::class.java.getDeclaredMethod("message", Throwable::class.java).apply { isAccessible = true }
        fun words(error: Throwable) = message.invoke(activity, error)
        assertEquals(str(R.string.server_update_required), words(failure("<html>")))
        assertEquals("Not now", words(failure("""{"ok":false,"message":"Not now"}""")))
        assertEquals(listOf(403, "plus_required"), failure("""{"code":"plus_required"}""", 403).let { listOf(it.status, it.code) })
        assertEquals(listOf(str(R.string.server_update_required), str(R.string.session_expired), str(R.string.permission_denied), str(R.string.connection_unavailable), str(R.string.connection_unavailable)),
            listOf(404, 401, 403, 500).map { words(PersonalApiException(it)) } + words(IOException()))
        SecureSession(activity).clear()
        assertEquals(401, failure("{}").status)
        assertEquals(listOf("GET /probe", "GET /probe", "GET /probe"), sent().map { it.line })
    }

    @Test
    fun csvHeadersReadQuotesDelimitersAndTheByteOrderMark() {
        val activity = launch()
        val headers = MainActivity::class.java.getDeclaredMethod("csvHeaders", ByteArray::class.java).apply { isAccessible = true }
        fun read(text: String) = headers.invoke(activity, text.toByteArray())
        assertEquals(listOf("Date", "Amount; EUR", "Say \"hi\""), read("\uFEFFDate,\"Amount; EUR\",\"Say \"\"hi\"\"\"\n1,2,3"))
        assertEquals(listOf("Date", "Amount, EUR", "Memo"), read("Date;Amount, EUR;Memo"))
    }
}
