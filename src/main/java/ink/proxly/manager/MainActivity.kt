/*
 * Signs a user in to a JSON HTTP API, lists the proxies returned by /proxy/api/me alongside
 * proxies the user typed in, and starts or stops ProxlyVpnService for one of them. Requests run on
 * one background executor, and results return to the UI through runOnUiThread. The session token
 * and the manual list persist in the "proxly" SharedPreferences under "token" and "manual", the
 * list as a JSON array string. Both lists are drawn by addProxyCard. connect holds the chosen
 * proxy in pendingProxy until VPN permission is granted, then startVpn sends the intent, sets the
 * service's static flags and calls refreshLists so each card's button matches.
 */
package ink.proxly.manager

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * Request paths are appended by plain string concatenation, and every path starts with "/".
     * The value comes from the JVM property "proxly.shop" when it is set.
     */
    private val base = System.getProperty("proxly.shop", "https://shop.example")
    /**
     * A single thread runs login, me and logout requests one after another, in the order they were
     * queued.
     */
    private val io = Executors.newSingleThreadExecutor()
    private lateinit var prefs: SharedPreferences

    private lateinit var loginCard: LinearLayout
    private lateinit var boughtSection: LinearLayout
    private lateinit var boughtList: LinearLayout
    private lateinit var manualList: LinearLayout
    private lateinit var loginMsg: TextView
    /**
     * Holds the last array passed to renderBought, so refreshLists can redraw bought cards without
     * another request.
     */
    private var lastBought = JSONArray()

    // pending connection request while waiting VPN permission
    private var pendingProxy: Array<String>? = null
    /**
     * Matched in onActivityResult to recognise the result of the VPN permission dialog.
     */
    private val REQ_VPN = 1001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // prefs must be assigned before renderManual and the token read below use it.
        prefs = getSharedPreferences("proxly", MODE_PRIVATE)

        loginCard = findViewById(R.id.loginCard)
        boughtSection = findViewById(R.id.boughtSection)
        boughtList = findViewById(R.id.boughtList)
        manualList = findViewById(R.id.manualList)
        loginMsg = findViewById(R.id.loginMsg)

        findViewById<Button>(R.id.btnLogin).setOnClickListener { doLogin() }
        findViewById<TextView>(R.id.btnLogout).setOnClickListener { doLogout() }
        findViewById<Button>(R.id.btnAddManual).setOnClickListener { addManual() }

        renderManual()
        val token = prefs.getString("token", "") ?: ""
        // With no saved token, the login card and bought section keep their visibility from the
        // layout.
        if (token.isNotEmpty()) loadMe(token)
    }

    // ---------- network ----------
    private fun req(method: String, path: String, body: JSONObject?, session: String?): JSONObject {
        // The body is written while the connection is configured. Reading responseCode afterwards
        // sends the request, so the order of these steps cannot change.
        val conn = (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 20000
            readTimeout = 20000
            setRequestProperty("Content-Type", "application/json")
            if (!session.isNullOrEmpty()) setRequestProperty("X-Session", session)
            if (body != null) {
                doOutput = true
                val os = outputStream
                os.write(body.toString().toByteArray(Charsets.UTF_8))
                os.flush()
                os.close()
            }
        }
        val code = conn.responseCode
        // A non-2xx response is read from errorStream so the server's JSON error still reaches the
        // caller. A missing stream becomes "{}", which optBoolean("ok") reads as false.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() } ?: "{}"
        // Only unparseable text is caught here. Connection failures and timeouts (20 s each)
        // propagate, so every caller wraps req in try.
        return try { JSONObject(text) } catch (e: Exception) { JSONObject().put("ok", false).put("error", "bad response") }
    }

    // ---------- auth ----------
    private fun doLogin() {
        val email = findViewById<EditText>(R.id.email).text.toString().trim()
        // The password is not trimmed, unlike the email, so surrounding spaces are sent exactly as
        // typed.
        val pass = findViewById<EditText>(R.id.password).text.toString()
        if (email.isEmpty() || pass.isEmpty()) { loginMsg.text = "Введите email и пароль"; return }
        loginMsg.text = "Вход…"
        io.execute {
            // A failed connection becomes an ok=false object with a local message, so it takes the
            // same UI path as a server refusal.
            val r = try { req("POST", "/proxy/api/login", JSONObject().put("email", email).put("password", pass), null) }
                    catch (e: Exception) { JSONObject().put("ok", false).put("error", "нет связи") }
            runOnUiThread {
                if (r.optBoolean("ok")) {
                    // If a successful response has no "token", optString yields an empty string,
                    // which onCreate later treats as no session.
                    val token = r.optString("token")
                    prefs.edit().putString("token", token).apply()
                    loginMsg.text = ""
                    loadMe(token)
                } else loginMsg.text = "❌ " + r.optString("error", "Ошибка входа")
            }
        }
    }

    private fun loadMe(token: String) {
        io.execute {
            val r = try { req("GET", "/proxy/api/me", null, token) }
                    catch (e: Exception) { JSONObject().put("ok", false).put("offline", true) }
            runOnUiThread {
                if (r.optBoolean("ok")) {
                    loginCard.visibility = View.GONE
                    boughtSection.visibility = View.VISIBLE
                    // A missing or non-array "proxies" becomes an empty list, which shows the
                    // placeholder text.
                    renderBought(r.optJSONArray("proxies") ?: JSONArray())
                } else {
                    // The server's refusal drops the saved token, so the login form comes back;
                    // with no connection the token is kept for the next start.
                    if (!r.optBoolean("offline")) prefs.edit().remove("token").apply()
                    loginCard.visibility = View.VISIBLE
                    boughtSection.visibility = View.GONE
                }
            }
        }
    }

    private fun doLogout() {
        // The token is read before it is removed, so the logout request can still carry it. The UI
        // resets immediately and any failure of that request is ignored.
        val token = prefs.getString("token", "") ?: ""
        prefs.edit().remove("token").apply()
        loginCard.visibility = View.VISIBLE
        boughtSection.visibility = View.GONE
        boughtList.removeAllViews()
        io.execute { try { req("POST", "/proxy/api/logout", null, token) } catch (e: Exception) {} }
    }

    // ---------- flag ----------
    private fun flag(code: String): String = when (code.uppercase(Locale.ROOT)) {
        "AU" -> "🇦🇺"
        "BR" -> "🇧🇷"
        "CA" -> "🇨🇦"
        "DE" -> "🇩🇪"
        "ES" -> "🇪🇸"
        "FR" -> "🇫🇷"
        "GB" -> "🇬🇧"
        "IN" -> "🇮🇳"
        "IT" -> "🇮🇹"
        "JP" -> "🇯🇵"
        "NL" -> "🇳🇱"
        "US" -> "🇺🇸"
        else -> "🏠"
    }

    // ---------- render bought ----------
    private fun renderBought(arr: JSONArray) {
        // Storing the array first lets connect and disconnect redraw these cards later through
        // refreshLists.
        lastBought = arr
        boughtList.removeAllViews()
        if (arr.length() == 0) {
            val tv = TextView(this).apply {
                text = "Нет активных прокси. Купите на shop.example/proxy."
                setTextColor(0xFF8A93A8.toInt()); textSize = 12f
            }
            boughtList.addView(tv); return
        }
        for (i in 0 until arr.length()) {
            // Entries that are not JSON objects are skipped without a card.
            val p = arr.optJSONObject(i) ?: continue
            val host = p.optString("host"); val port = p.optString("port")
            val user = p.optString("user"); val pass = p.optString("pass")
            val country = p.optString("country")
            // For an ISO timestamp, the 'T' becomes a space and the first 16 characters keep
            // "YYYY-MM-DD HH:MM", dropping seconds and zone.
            val exp = p.optString("expires_at").replace("T", " ").take(16)
            // An empty or unlisted country code falls back to the house symbol returned by flag.
            val title = "${flag(country)} ${country} · до $exp"
            // Bought cards pass no onDelete, so they never get a delete chip.
            addProxyCard(boughtList, title, host, port, user, pass, null)
        }
    }

    // ---------- manual ----------
    private fun renderManual() {
        manualList.removeAllViews()
        val raw = prefs.getString("manual", "[]") ?: "[]"
        // Stored text that fails to parse is treated as an empty list rather than an error.
        val arr = try { JSONArray(raw) } catch (e: Exception) { JSONArray() }
        for (i in 0 until arr.length()) {
            val p = arr.optJSONObject(i) ?: continue
            val host = p.optString("host"); val port = p.optString("port")
            val user = p.optString("user"); val pass = p.optString("pass")
            // i is the position in the stored array, counting skipped non-object entries too, so
            // deleteManual removes the matching entry as long as prefs have not changed since this
            // render.
            addProxyCard(manualList, "✎ добавлен вручную", host, port, user, pass) { deleteManual(i) }
        }
    }

    private fun addManual() {
        val host = findViewById<EditText>(R.id.mHost).text.toString().trim()
        val port = findViewById<EditText>(R.id.mPort).text.toString().trim()
        val user = findViewById<EditText>(R.id.mUser).text.toString().trim()
        // Every manual field is trimmed, including the password.
        val pass = findViewById<EditText>(R.id.mPass).text.toString().trim()
        // Only host and port are required. The port is not checked as a number here, and startVpn
        // substitutes its default when it does not parse.
        if (host.isEmpty() || port.isEmpty()) { toast("Укажите host и порт"); return }
        val raw = prefs.getString("manual", "[]") ?: "[]"
        val arr = try { JSONArray(raw) } catch (e: Exception) { JSONArray() }
        // Appending at the end keeps the indices of existing entries unchanged.
        arr.put(JSONObject().put("host", host).put("port", port).put("user", user).put("pass", pass))
        prefs.edit().putString("manual", arr.toString()).apply()
        findViewById<EditText>(R.id.mHost).text.clear()
        findViewById<EditText>(R.id.mPort).text.clear()
        findViewById<EditText>(R.id.mUser).text.clear()
        findViewById<EditText>(R.id.mPass).text.clear()
        // Re-rendering gives the new entry its card, with a delete chip bound to its index.
        renderManual(); toast("Сохранено")
    }

    private fun deleteManual(idx: Int) {
        val raw = prefs.getString("manual", "[]") ?: "[]"
        val arr = try { JSONArray(raw) } catch (e: Exception) { JSONArray() }
        val out = JSONArray()
        // Copies every entry except idx. For [A, B, C] and idx 1 the result is [A, C]. An
        // out-of-range idx leaves the list unchanged.
        for (i in 0 until arr.length()) if (i != idx) out.put(arr.get(i))
        prefs.edit().putString("manual", out.toString()).apply()
        renderManual()
    }

    // ---------- proxy card ----------
    private fun addProxyCard(container: LinearLayout, title: String, host: String, port: String, user: String, pass: String, onDelete: (() -> Unit)?) {
        // attachToRoot is false, so the card is added to the container only at the end, after its
        // chips are filled.
        val v = layoutInflater.inflate(R.layout.proxy_item, container, false) as LinearLayout
        v.findViewById<TextView>(R.id.piTitle).text = title
        // The password appears only when a user is set. A card with a password but an empty user
        // shows just "host:port".
        val full = if (user.isNotEmpty()) "$host:$port:$user:$pass" else "$host:$port"
        v.findViewById<TextView>(R.id.piCreds).apply {
            text = full
            setOnClickListener { copy(full, "Прокси") }
        }

        // Connect / Disconnect button
        val key = proxyKey(host, port, user)
        // The key leaves out the password, so cards that differ only in password, or the same
        // proxy in both lists, all show as active together.
        val active = ProxlyVpnService.running && ProxlyVpnService.activeLabel == key
        val connBtn = TextView(this).apply {
            text = if (active) "⏻ Отключить" else "▶ Подключить — весь трафик через этот IP"
            setTextColor(if (active) 0xFFFF6B6B.toInt() else 0xFF04121A.toInt())
            textSize = 13f
            gravity = Gravity.CENTER
            setTypeface(null, android.graphics.Typeface.BOLD)
            setBackgroundResource(if (active) R.drawable.btn_red else R.drawable.btn_green)
            setPadding(0, (resources.displayMetrics.density * 11).toInt(), 0, (resources.displayMetrics.density * 11).toInt())
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            lp.bottomMargin = (resources.displayMetrics.density * 10).toInt()
            layoutParams = lp
            // active is captured when the card is built. The button reflects a new state only
            // after a re-render, which connect and disconnect trigger through refreshLists.
            setOnClickListener {
                if (active) disconnect() else connect(host, port, user, pass, title)
            }
        }
        // insert connect button as the card's third child
        v.addView(connBtn, 2)

        val chips = v.findViewById<LinearLayout>(R.id.piChips)
        // Paddings and margins are given in dp and converted to pixels with the screen density.
        fun chip(label: String, action: () -> Unit) {
            val t = TextView(this).apply {
                text = label; setTextColor(getColor(R.color.accent)); textSize = 12f
                setBackgroundResource(R.drawable.chip_bg); gravity = Gravity.CENTER
                setPadding((10 * resources.displayMetrics.density).toInt(),
                    (6 * resources.displayMetrics.density).toInt(),
                    (10 * resources.displayMetrics.density).toInt(),
                    (6 * resources.displayMetrics.density).toInt())
                val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                lp.marginEnd = (6 * resources.displayMetrics.density).toInt()
                layoutParams = lp
                setOnClickListener { action() }
            }
            chips.addView(t)
        }
        chip("📋 всё") { copy(full, "Прокси") }
        chip("IP") { copy(host, "IP") }
        chip("порт") { copy(port, "Порт") }
        // Login and password chips appear only for non-empty values. The delete chip appears only
        // for manual cards.
        if (user.isNotEmpty()) chip("логин") { copy(user, "Логин") }
        if (pass.isNotEmpty()) chip("пароль") { copy(pass, "Пароль") }
        if (onDelete != null) chip("🗑") { onDelete() }
        container.addView(v)
    }

    private fun proxyKey(host: String, port: String, user: String) = "$host:$port:$user"

    // ---------- VPN connect / disconnect ----------
    private fun connect(host: String, port: String, user: String, pass: String, label: String) {
        // startVpn reads this array by position: host, port, user, pass, label.
        pendingProxy = arrayOf(host, port, user, pass, label)
        val prep = VpnService.prepare(this)
        // prepare returns null when VPN permission is already held, and the service starts at
        // once. Otherwise the system dialog opens and onActivityResult continues.
        if (prep != null) startActivityForResult(prep, REQ_VPN) else startVpn()
    }

    private fun startVpn() {
        // Returns without doing anything when no connection is pending.
        val p = pendingProxy ?: return
        val i = Intent(this, ProxlyVpnService::class.java).apply {
            action = "ink.proxly.CONNECT"
            // A port that does not parse as an integer is replaced by 24443.
            putExtra("host", p[0]); putExtra("port", p[1].toIntOrNull() ?: 24443)
            putExtra("user", p[2]); putExtra("pass", p[3]); putExtra("label", p[4])
        }
        startForegroundService(i)
        // The static flags are set by the activity as soon as the intent is sent, so the card
        // shows as connected before the service reports anything.
        ProxlyVpnService.activeLabel = proxyKey(p[0], p[1], p[2])
        ProxlyVpnService.running = true
        // Clearing the pending proxy stops a later permission result from starting the same proxy
        // again.
        pendingProxy = null
        refreshLists()
        toast("Подключаемся…")
    }

    private fun disconnect() {
        val i = Intent(this, ProxlyVpnService::class.java).apply { action = "ink.proxly.DISCONNECT" }
        startService(i)
        // The flags are cleared locally without waiting for the service to stop.
        ProxlyVpnService.running = false
        ProxlyVpnService.activeLabel = ""
        refreshLists()
        toast("Отключено")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_VPN) {
            // A refusal leaves pendingProxy set, and the next connect overwrites it.
            if (resultCode == RESULT_OK) startVpn() else toast("Разрешение VPN не выдано")
        }
    }

    private fun refreshLists() {
        // Bought cards are redrawn from the lastBought cache, and only while the signed-in section
        // is visible.
        if (boughtSection.visibility == View.VISIBLE) renderBought(lastBought)
        renderManual()
    }

    /**
     * Refreshing on resume makes card buttons match the service flags if they changed while the
     * activity was in the background.
     */
    override fun onResume() { super.onResume(); refreshLists() }

    // ---------- helpers ----------
    private fun copy(text: String, label: String) {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // The same label serves as the clip description and in the confirmation toast.
        cm.setPrimaryClip(ClipData.newPlainText(label, text))
        toast("$label скопирован")
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
}
