package ink.proxly.manager

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import example.shop.ShopServer
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Path
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Sign-in, session, bought list and sign-out against the shop API stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class ShopTest {
    private lateinit var shop: ShopServer
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("proxly", Context.MODE_PRIVATE)

    @Before fun start() {
        shop = ShopServer(0, Path.of("stubs/shop/accounts.tsv"))
        System.setProperty("proxly.shop", "http://127.0.0.1:${shop.port()}")
    }

    @After fun stop() { shop.stop(); System.clearProperty("proxly.shop") }

    private val MainActivity.signedIn get() = findViewById<View>(R.id.boughtSection).visibility == View.VISIBLE

    private fun me(token: String) = (URL("http://127.0.0.1:${shop.port()}/proxy/api/me").openConnection() as HttpURLConnection)
        .apply { setRequestProperty("X-Session", token) }.responseCode

    @Test fun signInListsBoughtProxies() {
        val a = launch()
        a.signIn("buyer@shop.example", "secret1")
        until { a.signedIn }
        assertEquals(View.GONE, a.findViewById<View>(R.id.loginCard).visibility)
        val list = a.findViewById<LinearLayout>(R.id.boughtList)
        assertEquals(2, list.childCount)
        assertEquals("🇩🇪 DE · до 2027-01-15 18:30", list.text("🇩🇪").text)
        assertEquals("us4.proxies.example:24443:u7734:pw-us", list.text("us4").text)
        assertEquals(200, me(prefs.getString("token", "")!!))
    }

    @Test fun signInErrorsAreShown() {
        val a = launch()
        assertEquals("Введите email и пароль", a.signIn("buyer@shop.example", "").text)
        val msg = a.signIn("buyer@shop.example", "wrong")
        until { msg.text.startsWith("❌") }
        assertEquals("❌ Неверный email или пароль", msg.text)
        System.setProperty("proxly.shop", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        val offline = launch().signIn("buyer@shop.example", "secret1")
        until { offline.text.startsWith("❌") }
        assertEquals("❌ нет связи", offline.text)
        assertNull(prefs.getString("token", null))
    }

    @Test fun savedSessionIsRestoredKeptOfflineAndDeadOneDropped() {
        val first = launch()
        first.signIn("buyer@shop.example", "secret1")
        until { first.signedIn }
        val again = launch()
        until { again.signedIn }
        assertEquals(2, again.findViewById<LinearLayout>(R.id.boughtList).childCount)
        val token = prefs.getString("token", null)
        System.setProperty("proxly.shop", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        val offline = launch().signIn("buyer@shop.example", "secret1")
        until { offline.text.startsWith("❌") }
        assertEquals(token, prefs.getString("token", null))
        System.setProperty("proxly.shop", "http://127.0.0.1:${shop.port()}")
        prefs.edit().putString("token", "dead").commit()
        val dead = launch()
        until { prefs.getString("token", null) == null }
        assertEquals(View.VISIBLE, dead.findViewById<View>(R.id.loginCard).visibility)
    }

    @Test fun accountWithoutProxiesShowsNotice() {
        val a = launch()
        a.signIn("new@shop.example", "secret2")
        until { a.signedIn }
        a.findViewById<LinearLayout>(R.id.boughtList).text("Нет активных прокси.")
    }

    @Test fun signOutEndsTheSession() {
        val a = launch()
        a.signIn("buyer@shop.example", "secret1")
        until { a.signedIn }
        val token = prefs.getString("token", "")!!
        a.findViewById<View>(R.id.btnLogout).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.loginCard).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.boughtSection).visibility)
        assertNull(prefs.getString("token", null))
        until { me(token) == 401 }
    }
}
