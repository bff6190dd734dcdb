package ink.proxly.manager

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as Android would, in Robolectric: launches MainActivity, prints the texts on its
 * screen and draws the window to target/screen.png. Not one of the tests; run it with
 * `mvn test -Dtest=Launch`, adding -Dproxly.shop=URL -Dproxly.email=E -Dproxly.password=P to sign in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test fun start() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        System.getProperty("proxly.email")?.let {
            val msg = a.signIn(it, System.getProperty("proxly.password", ""))
            val bought = a.findViewById<View>(R.id.boughtSection)
            until { bought.visibility == View.VISIBLE || msg.text.startsWith("❌") }
        }
        shadowOf(Looper.getMainLooper()).idle()
        val root = a.window.decorView
        fun print(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) println(if (v.text.isEmpty() && v is EditText) "[${v.hint}]"
                else v.transformationMethod?.getTransformation(v.text, v) ?: v.text)
            if (v is ViewGroup) for (i in 0 until v.childCount) print(v.getChildAt(i))
        }
        print(root)
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target/screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen drawn to target/screen.png")
    }
}
