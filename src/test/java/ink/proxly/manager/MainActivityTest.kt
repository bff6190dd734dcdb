package ink.proxly.manager

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import ink.proxly.manager.databinding.ActivityMainBinding
import ink.proxly.manager.databinding.ProxyItemBinding
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Finds the TextView in this tree whose text starts with [prefix]. */
fun View.text(prefix: String): TextView {
    fun find(v: View): TextView? = when {
        v is TextView && v.text.startsWith(prefix) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    return find(this) ?: throw AssertionError("no text '$prefix' on screen")
}

fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)

/** Types the credentials and taps the sign-in button; returns the sign-in message view. */
fun Activity.signIn(email: String, password: String): TextView {
    type(R.id.email, email); type(R.id.password, password)
    findViewById<View>(R.id.btnLogin).performClick()
    return findViewById(R.id.loginMsg)
}

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Runs the main looper until [done] holds, while the activity's requests go on in the background. */
fun until(done: () -> Boolean) {
    repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(20) }
    throw AssertionError("timed out")
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun MainActivity.addManual(host: String, port: String, user: String, pass: String) {
        type(R.id.mHost, host); type(R.id.mPort, port); type(R.id.mUser, user); type(R.id.mPass, pass)
        findViewById<View>(R.id.btnAddManual).performClick()
    }

    private val MainActivity.manual get() = findViewById<LinearLayout>(R.id.manualList)

    @After fun reset() { ProxlyVpnService.running = false; ProxlyVpnService.activeLabel = "" }

    @Test fun opensOnSignInCard() {
        val a = launch()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.loginCard).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.boughtSection).visibility)
        assertEquals(0, a.manual.childCount)
    }

    @Test fun manualProxyIsAddedKeptAndDeleted() {
        launch().addManual("my.proxy.example", "1080", "bob", "pw")
        assertEquals("Сохранено", ShadowToast.getTextOfLatestToast())
        val again = launch()
        assertEquals(1, again.manual.childCount)
        assertEquals("my.proxy.example:1080:bob:pw", again.manual.text("my.proxy.example").text)
        again.manual.text("🗑").performClick()
        assertEquals(0, again.manual.childCount)
        assertEquals(0, launch().manual.childCount)
    }

    @Test fun manualProxyNeedsHostAndPort() {
        val a = launch()
        a.addManual("my.proxy.example", "", "", "")
        assertEquals("Укажите host и порт", ShadowToast.getTextOfLatestToast())
        assertEquals(0, a.manual.childCount)
        assertEquals(0, launch().manual.childCount)
    }

    @Test fun chipsCopyEachPart() {
        val a = launch()
        a.addManual("my.proxy.example", "1080", "bob", "pw")
        val clip = a.getSystemService(ClipboardManager::class.java)
        for ((chip, copied) in listOf("📋 всё" to "my.proxy.example:1080:bob:pw", "IP" to "my.proxy.example", "порт" to "1080",
                "логин" to "bob", "пароль" to "pw")) {
            a.manual.text(chip).performClick()
            assertEquals(copied, clip.primaryClip!!.getItemAt(0).text)
        }
        a.addManual("other.proxy.example", "1081", "", "")
        val chips = (a.manual.getChildAt(1) as ViewGroup).findViewById<ViewGroup>(R.id.piChips)
        assertEquals(listOf("📋 всё", "IP", "порт", "🗑"), (0 until chips.childCount).map { (chips.getChildAt(it) as TextView).text })
    }

    @Test fun connectAsksPermissionStartsServiceAndDisconnects() {
        val a = launch()
        a.addManual("my.proxy.example", "1080", "bob", "pw")
        a.manual.text("▶ Подключить").performClick()
        val ask = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, null)
        val start = shadowOf(a).nextStartedService
        assertEquals("ink.proxly.CONNECT", start.action)
        assertEquals(ProxlyVpnService::class.java.name, start.component!!.className)
        assertEquals(listOf("my.proxy.example", 1080, "bob", "pw", "✎ добавлен вручную"), with(start) {
            listOf(getStringExtra("host"), getIntExtra("port", 0), getStringExtra("user"), getStringExtra("pass"), getStringExtra("label"))
        })
        a.manual.text("⏻ Отключить").performClick()
        assertEquals("ink.proxly.DISCONNECT", shadowOf(a).nextStartedService.action)
        a.manual.text("▶ Подключить")
    }

    @Test fun refusedPermissionStartsNothing() {
        val a = launch()
        a.addManual("my.proxy.example", "1080", "", "")
        a.manual.text("▶ Подключить").performClick()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Разрешение VPN не выдано", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedService)
        a.manual.text("▶ Подключить")
    }

    @Test fun bindingsBindTheLayouts() {
        val a = launch()
        val main = ActivityMainBinding.inflate(a.layoutInflater)
        assertEquals(R.id.btnAddManual, main.btnAddManual.id)
        assertEquals(View.GONE, main.boughtSection.visibility)
        val item = ProxyItemBinding.inflate(a.layoutInflater, a.manual, true)
        assertEquals(item.root, a.manual.getChildAt(0))
        assertEquals(R.id.piChips, item.piChips.id)
        val missing = runCatching { ProxyItemBinding.bind(LinearLayout(a as Context)) }.exceptionOrNull()
        assertEquals("Missing required view with ID: ink.proxly.manager:id/piChips", missing!!.message)
    }
}
